package fenverio.matchstars;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import backend.BackendStandIn;

/**
 * Starts the backend stand-in once, outside Robolectric's sandbox (whose Conscrypt provider cannot
 * set up the JDK's TLS server), and lets the tests inside the sandbox share that same instance.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        BackendStandIn.start();
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.")
                .build();
    }
}
