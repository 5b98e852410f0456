/*
 * Uploads one image, chosen by URI, as the photo at a given slot while a progress dialog is
 * showing. doInBackground encodes the image as base64 JPEG and builds a Foto with the session user
 * id. It sends the Foto through PhotosAPI.enviarFoto with the session token. The request's outcome
 * comes back through OnWebServiceCompleted, which dismisses the dialog and then shows an alert or
 * calls callback.onComplete(null). The constructor that takes oldId marks the upload as an update
 * of that existing photo.
 */
package fenverio.matchstars.servico;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.ImageUteis;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Foto;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;

import java.io.IOException;

public class UploadPhoto extends AsyncTask<Uri, Void, Void> {

    private ProgressDialog dialog = null;
    private Context mContext;
    private int selectedPos;
    private SessionManager sessionManager;
    private OnPhotoUploadComplete callback;
    private boolean finalizado = false;
    private boolean isUpdate = false;
    /**
     * -1 means there is no photo to replace. The three-argument constructor keeps -1 and isUpdate
     * false, so no photo id is set.
     */
    private int oldId = -1;

    public UploadPhoto(Context mContext, int selectedPos, int oldId, OnPhotoUploadComplete callback) {
        super();
        this.mContext = mContext;
        this.selectedPos = selectedPos;
        this.sessionManager = new SessionManager();
        this.oldId = oldId;
        this.callback = callback;
        isUpdate = true;
    }

    public UploadPhoto(Context mContext, int selectedPos, OnPhotoUploadComplete callback) {
        super();
        this.mContext = mContext;
        this.selectedPos = selectedPos;
        this.sessionManager = new SessionManager();
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and cannot be cancelled. With a null context no dialog
        // exists, and the dismiss checks below skip it.
        if (mContext != null)
            dialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.message_processing), true,false);
    }

    @Override
    protected Void doInBackground(Uri... uris) {
        try {
            // Only the first URI is used, and it is compressed as JPEG at quality 80.
            String base64Image = ImageUteis.getBase64ImageFromUri(mContext, uris[0], Bitmap.CompressFormat.JPEG, 80, true);
            Foto foto = new Foto("",selectedPos);
            foto.setUserId(sessionManager.getUserInfo("id"));
            foto.setPhotoFile(base64Image);
            if(oldId != -1) {
                foto.setPhotoId(oldId);
            }
            // The upload's result arrives only through this listener. doInBackground itself
            // returns nothing about it.
            PhotosAPI.enviarFoto(mContext,foto, isUpdate, sessionManager.getUserInfo("token"), new OnWebServiceCompleted() {
                @Override
                public void onError(ServiceDataReceived serviceDataReceived) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // On a failed request the caller's callback is never called, so the caller
                    // learns of it only through this alert.
                    new AlertDialog.Builder(mContext).setMessage(mContext.getResources().getString(R.string.photo_upload_error)).show();
                }

                @Override
                public void onFinish(ServiceDataReceived serviceDataReceived) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A null exception tells the caller the upload succeeded.
                    callback.onComplete(null);
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A non-null exception tells the caller that encoding failed. onComplete(null) means
            // success. The caller is told on the UI thread, as it is after the request.
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(e));
        }
        // onPostExecute is not overridden, so completion is signalled only through the callbacks
        // above.
        return null;
    }

    public interface OnPhotoUploadComplete {
        void onComplete(Exception e);
    }
}
