/*
 * Wraps each HTTPS connection to graph.facebook.com in a delegating connection that holds back
 * chunked streaming until a body stream is opened. install() registers a process-wide URL stream
 * handler factory a single time. Its handler opens the real connection through a base URL made
 * before the factory existed, and wraps the result only when the host matches. The wrapper stores
 * the requested chunk size, applies it in getOutputStream, and forwards every other overridden
 * call to the real connection.
 */
package fenverio.matchstars.jobs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Host plumbing: the Facebook SDK asks every Graph connection for chunked streaming; Android's
 * HttpURLConnection ignores that for a GET, the JDK's then tries to write a body and fails. This
 * applies the streaming mode only once a body is written, for graph.facebook.com connections.
 */
final class JdkGraphGet extends HttpsURLConnection {

    /**
     * Guards install(). It is set before registering, so a registration that fails is not tried
     * again either.
     */
    private static boolean installed;

    static synchronized void install() {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
        // second call, so repeat calls from each test's setup return here.
        if (installed)
            return;
        installed = true;
        try {
            // Created before the factory is set, so this URL holds the JDK's default https
            // handler.
            URL jdk = new URL("https://graph.facebook.com/");
            // Returning null for other protocols leaves them on the JDK's default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Resolving the spec against jdk, which has the same protocol, reuses jdk's
                    // default handler instead of asking the factory again, which would call this
                    // method without end.
                    URLConnection c = new URL(jdk, u.toString()).openConnection();
                    // Only the exact host graph.facebook.com is wrapped. The cast relies on the
                    // default https handler returning an HttpsURLConnection.
                    return "graph.facebook.com".equals(u.getHost()) ? new JdkGraphGet(u, (HttpsURLConnection) c) : c;
                }
            });
        } catch (Error | IOException e) {
            // another factory is in place already
        }
    }

    private final HttpsURLConnection c;
    /**
     * -1 means the SDK never asked for chunked streaming; any other value is the chunk length it
     * passed.
     */
    private int chunk = -1;

    /**
     * super(u) only gives the wrapper its URL; request and response state live in c.
     */
    private JdkGraphGet(URL u, HttpsURLConnection c) {
        super(u);
        this.c = c;
    }

    /**
     * Only recorded here, so a GET that never opens the output stream is sent without chunked
     * mode.
     */
    @Override public void setChunkedStreamingMode(int n) { chunk = n; }
    @Override public OutputStream getOutputStream() throws IOException {
        // Applied just before the body stream is opened, which is the point at which the real
        // connection must be told.
        if (chunk != -1) c.setChunkedStreamingMode(chunk);
        return c.getOutputStream();
    }
    @Override public void connect() throws IOException { c.connect(); }
    @Override public void disconnect() { c.disconnect(); }
    @Override public boolean usingProxy() { return c.usingProxy(); }
    @Override public String getCipherSuite() { return c.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return c.getServerCertificates(); }
    @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
    @Override public InputStream getErrorStream() { return c.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
    @Override public void setRequestMethod(String m) throws java.net.ProtocolException { c.setRequestMethod(m); }
    @Override public String getRequestMethod() { return c.getRequestMethod(); }
    @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
    @Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
    @Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
    @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
    @Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
    @Override public boolean getDoOutput() { return c.getDoOutput(); }
    @Override public void setDoInput(boolean b) { c.setDoInput(b); }
    @Override public void setUseCaches(boolean b) { c.setUseCaches(b); }
    @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
    @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
    @Override public void setInstanceFollowRedirects(boolean b) { c.setInstanceFollowRedirects(b); }
    @Override public String getHeaderField(String k) { return c.getHeaderField(k); }
    @Override public String getHeaderField(int i) { return c.getHeaderField(i); }
    @Override public String getHeaderFieldKey(int i) { return c.getHeaderFieldKey(i); }
    @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
    @Override public String getContentType() { return c.getContentType(); }
    @Override public String getContentEncoding() { return c.getContentEncoding(); }
    @Override public int getContentLength() { return c.getContentLength(); }
}
