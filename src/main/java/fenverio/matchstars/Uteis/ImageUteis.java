package fenverio.matchstars.Uteis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image helpers for photo uploads.
 */
public class ImageUteis {

    /**
     * Longest side, in pixels, of an image scaled down before upload.
     */
    public static final int MAX_UPLOAD_SIZE = 1280;

    /**
     * Reads the image behind uri, compresses it in the given format and quality (0-100) and
     * returns it as base64 text on one line. With scaleDown the image is first shrunk so its
     * longest side is at most MAX_UPLOAD_SIZE; smaller images keep their size.
     */
    public static String getBase64ImageFromUri(Context context, Uri uri, Bitmap.CompressFormat format, int quality, boolean scaleDown) throws IOException {
        Bitmap bitmap = decode(context, uri);
        if (scaleDown) {
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > MAX_UPLOAD_SIZE) {
                float scale = (float) MAX_UPLOAD_SIZE / longest;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                if (scaled != bitmap)
                    bitmap.recycle();
                bitmap = scaled;
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(format, quality, out))
            throw new IOException("Could not compress the image " + uri);
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null)
            throw new IOException("Could not open " + uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null)
                throw new IOException("Not an image: " + uri);
            return bitmap;
        } finally {
            stream.close();
        }
    }
}
