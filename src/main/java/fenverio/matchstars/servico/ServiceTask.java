/*
 * Runs Service.content off the UI thread and routes the result back on it. doInBackground checks
 * connectivity first and stores an ErrorConnectionException in the result when there is no
 * network. onPostExecute sends Error401 and Error511 to session-end handling. It passes any other
 * error to listener.onError and a result with no error to listener.onFinish. Only the first
 * ServiceDataSent given to execute is used.
 */
package fenverio.matchstars.servico;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import fenverio.matchstars.Activities.LoginActivity;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.MessageError;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.Uteis.UtilNetWork;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.UserLike;
import fenverio.matchstars.model.sqlite.UserMatch;
import fenverio.matchstars.servico.Exceptions.Error401;
import fenverio.matchstars.servico.Exceptions.Error511;
import fenverio.matchstars.servico.Exceptions.ErrorConnectionException;
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted;

public class ServiceTask extends AsyncTask<ServiceDataSent, Void, ServiceDataReceived> {

    private Context context;
    private ServiceInformation serviceInformation;
    private String methodService;
    /**
     * Either CONTENT_JSON or CONTENT_IMAGE, passed through to Service.content.
     */
    private int type;
    private OnWebServiceCompleted listener;

    public ServiceTask(Context context, ServiceInformation serviceInformation,String methodService, int type
            ,OnWebServiceCompleted listener){
        this.context = context;
        this.serviceInformation = serviceInformation;
        this.methodService = methodService;
        this.type = type;
        this.listener = listener;
    }


    @Override
    protected ServiceDataReceived doInBackground(ServiceDataSent... serviceDataSentsP) {

        ServiceDataSent dataSent;
        // Calling execute() with no arguments gives a null dataSent, so no token, body or
        // complements are sent.
        if(serviceDataSentsP.length > 0){
            dataSent = serviceDataSentsP[0];
        }else{
            dataSent = null;
        }

        // Data that will receive
        ServiceDataReceived dataReceived = new ServiceDataReceived();

        try {
            // Check internet connection
            if (UtilNetWork.checkNetworkConnection(context)) {
                // Call the service
                dataReceived =  new Service(dataSent,context).content(serviceInformation,methodService,type);
            } else
                throw new ErrorConnectionException(MessageError
                        .getMessagemConnectionError(context));
        } catch (ErrorConnectionException e){
            // Set the error to dataReceived
            dataReceived.setError(e);
            return dataReceived;
        }
        return  dataReceived;
    }

    @Override
    protected void onPostExecute(ServiceDataReceived serviceDataReceived) {
        if (serviceDataReceived.getError() != null){
                // For 401 and 511 neither listener method is called. When no user is logged in,
                // nothing is shown at all.
                if (serviceDataReceived.getError() instanceof Error511 ||serviceDataReceived.getError() instanceof Error401) {
                    // Session expired: log out and go back to the login screen
                    if (new SessionManager().isLoggedIn()) {
                    // The user is logged out and cleanAll is called on UserLike, UserMatch and
                    // BaseUser before the login screen opens.
                    Toast.makeText(context,R.string.end_session,Toast.LENGTH_LONG).show();
                    new SessionManager().logoutUser(context);
                    UserLike.cleanAll();
                    UserMatch.cleanAll();
                    BaseUser.cleanAll();
                    LikesService.INSTANCE.dismiss();
                    Intent intent = new Intent(context, LoginActivity.class);
                    // NEW_TASK lets a non-Activity context start the screen. CLEAR_TASK drops the
                    // existing back stack, so Back cannot return to the logged-out screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
                }else {
                    listener.onError(serviceDataReceived);
                }
        }else{
            listener.onFinish(serviceDataReceived);
        }
    }
}
