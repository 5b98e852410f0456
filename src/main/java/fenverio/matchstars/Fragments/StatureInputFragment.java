/*
 * Asks for a stature value and saves it to the server and the local session. The StatureEditText
 * reports validity on each change, and that enables or disables the confirm button. A click sends
 * a new Usuario with only its stature set through UserAPI.atualizarUsuario. After success the text
 * is stored under stature in the session and the completion listener runs, or the host activity
 * restarts when there is none; a failure shows a connection toast.
 */
package fenverio.matchstars.Fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.Uteis.StatureEditText;
import fenverio.matchstars.model.gson.Usuario;
import fenverio.matchstars.servico.UserAPI;

import kotlin.Unit;

public class StatureInputFragment extends Fragment {

    private SessionManager sessionManager;

    private StatureEditText editTextStature;
    private ImageButton btnConfirm;

    private String current = "";

    private OnCompleteListener onCompleteListener;

    /**
     * The listener lives only in a field and is called after a successful save. A fragment the
     * system recreates has none.
     */
    public static StatureInputFragment newInstanse(OnCompleteListener onCompleteListener) {
        StatureInputFragment fragment = new StatureInputFragment();
        fragment.onCompleteListener = onCompleteListener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stature_input, container, false);

        sessionManager = new SessionManager();

        findViews(view);

        setupViews();

        return view;
    }

    public void findViews(View view) {
        editTextStature = view.findViewById(R.id.editText_stature);
        btnConfirm = view.findViewById(R.id.btnConfirmar);
    }

    public void setupViews() {

        // The button starts disabled and is enabled only while the field reports a valid value, so
        // a click always follows a valid report.
        editTextStature.setOnStatureChangeListener(
                (isValid, stature) -> btnConfirm.setEnabled(isValid)
                );

        btnConfirm.setEnabled(false);
        btnConfirm.setOnClickListener(
                (view) -> {
                    Usuario usuario = new Usuario();
                    // The text is parsed again at click time instead of using the value the
                    // listener received.
                    usuario.setStature(Double.parseDouble(editTextStature.getText().toString()));

                    UserAPI.INSTANCE.atualizarUsuario(usuario, (error) -> {
                        if(error == null){
                            // The session keeps the raw text, not the parsed double.
                            sessionManager.putKey("stature", editTextStature.getText().toString());
                            if (onCompleteListener != null) {
                                onCompleteListener.onComplete();
                            } else if (getActivity() != null) {
                                // Recreated by the system, this fragment lost its listener, so it
                                // restarts the host with its intent as the host's listener does.
                                getActivity().finish();
                                startActivity(getActivity().getIntent());
                            }
                        }else if (getActivity() != null){
                            // Errors show a generic connection toast, only while the fragment is
                            // attached, using the application context.
                            Toast.makeText(getActivity().getApplicationContext(), R.string.errorConnection, Toast.LENGTH_SHORT).show();
                        }
                        return Unit.INSTANCE;
                    });
                }
                );
    }

    public interface OnCompleteListener {
        public void onComplete();
    }
}
