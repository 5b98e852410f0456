/*
 * Lets the user pick a photo from the gallery or take one with the camera, then turns the result
 * into a Uri or Bitmap. getPhotoPickeIntent builds one chooser holding a copy of the gallery and
 * camera intents for each app that handles them. The camera is told to write to a fixed temp file
 * in the external cache, exposed through FileProvider. When the activity result arrives,
 * getImageUriFromResult uses that same temp file path to tell a camera result from a gallery
 * result, and getBitmap decodes the chosen image at reduced size.
 */
package fenverio.matchstars.Uteis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import fenverio.matchstars.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    private static final String TEMP_IMAGE_NAME = "tempImage";

    public static Intent getPhotoPickeIntent(Context context) {
        Intent cameraIntent;
        Intent galeriaIntent;

        // Collect all intents
        List<Intent> intents = new ArrayList<>();

        // Galery
        galeriaIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Camera
        cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("return-data", true);
        // The authority must match a FileProvider declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, "com.fenverio.matchstars.provider", getTempFile(context));
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Gallery targets are added before camera targets, so the last entry, which becomes the
        // chooser's main intent, is a camera app whenever one exists.
        intents = addIntentsToList(context, intents, galeriaIntent, uri);
        intents = addIntentsToList(context, intents, cameraIntent, uri);


        Intent chooser = null;
        // With no app able to handle either intent the method returns null.
        if (!intents.isEmpty()) {
            // Remove último intent e abre o chooser
            chooser = Intent.createChooser(intents.remove(intents.size() - 1), context.getString(R.string.choose_an_option));

            // Coloca todos os outros intents dentro do chooser
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        }

        return chooser;
    }

    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent, Uri outputUri) {
        // Compilar uma lista para meu intent filter
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo res : resInfo) {
            String packageName = res.activityInfo.packageName;
            Intent intentTemp = new Intent(intent);
            intentTemp.setPackage(packageName);

            list.add(intentTemp);
            // On Lollipop and older, each target package, gallery apps included, is granted read
            // and write access to the output Uri directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                context.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return list;
    }

    public static File getTempFile(Context context) {
        File imageFile = new File(context.getExternalCacheDir(), TEMP_IMAGE_NAME);
        // Creates the cache directory if it is missing so the camera can write the file.
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

    public static Uri getImageUriFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        File imageFile = getTempFile(context);
        Uri selectedImage = null;

        if (resultCode == Activity.RESULT_OK) {
            // Camera is the default: a null intent or null data counts as a camera result, as does
            // a data Uri containing the temp file path.
            boolean isCamera = true;
            if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                String dataUri = imageReturnedIntent.getData().toString();
                if (dataUri.contains(imageFile.toString())) {
                    isCamera = true;
                } else {
                    isCamera = false;
                }
            }

            if (isCamera) {
                selectedImage = Uri.fromFile(imageFile);
            } else {
                // Otherwise the returned Uri is a gallery item; a cancelled or failed result
                // leaves selectedImage null.
                selectedImage = imageReturnedIntent.getData();
            }
        }

        return selectedImage;
    }

    /**
     * Null when the pick gave no image, e.g. it was cancelled.
     */
    public static Bitmap getImageBitmapFromResult(Context context, int resultCode, Intent imageReturnedIntent) throws IOException{
        Uri selectedImage = getImageUriFromResult(context, resultCode, imageReturnedIntent);
        return selectedImage != null ? getBitmap(context, selectedImage) : null;
    }

    public static Bitmap getBitmap(Context context, Uri selectedImage) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 halves width and height, e.g. a 4000x3000 photo decodes to 2000x1500,
        // a quarter of the pixels.
        options.inSampleSize = 2;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);

        // decodeStream returns null when the data can't be decoded as an image.
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        return bitmap;
    }
}
