/*
 * Collects an email address and saves it to the user's record. Typing into the email field
 * re-checks the text and enables the confirm button only when it is a valid address. Clicking
 * confirm sends a Usuario carrying just that email through UserAPI.atualizarUsuario. On success
 * the email is stored in the SessionManager and the listener is told the step is complete;
 * otherwise a connection error toast is shown.
 */
package fenverio.matchstars.Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import fenverio.matchstars.R
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.gson.Usuario
import fenverio.matchstars.servico.UserAPI

class EmailInputFragment : Fragment() {

    interface OnCompleteListener {
        fun onComplete()
    }

    /**
     * Must be set through newInstanse before the confirm button is used, because the success path
     * dereferences it with !!.
     */
    var onCompleteListener: OnCompleteListener? = null
    var sessionManager: SessionManager? = null

    companion object {
        fun newInstanse(onCompleteListener: OnCompleteListener) : EmailInputFragment {
            val fragment = EmailInputFragment()
            fragment.onCompleteListener = onCompleteListener
            return fragment
        }
    }

    private val current = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_email_input, container, false)
        // Created here so it exists before onViewCreated runs setupViews and the click callback
        // uses it.
        sessionManager = SessionManager()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews reads view, which is only non-null once onCreateView has returned the
        // inflated layout.
        setupViews()
    }

    fun setupViews () {
        view!!.findViewById<EditText>(R.id.editTextEmail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var enable = false
                if (s != null && !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    enable = true
                }
                view!!.findViewById<ImageButton>(R.id.btnConfirm).isEnabled = enable
            }

        })

        // The watcher fires only when the text changes, so the button starts disabled to stop an
        // empty field from being confirmed.
        view!!.findViewById<ImageButton>(R.id.btnConfirm).isEnabled = false



        view!!.findViewById<ImageButton>(R.id.btnConfirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val usuario = Usuario()
                usuario.email = this@EmailInputFragment.view!!.findViewById<EditText>(R.id.editTextEmail).text.toString()
                // A null callback argument takes the success path, which saves the email under the
                // "email" key and then notifies the listener. Any other value shows the error
                // toast and leaves the fragment where it is.
                UserAPI.atualizarUsuario(usuario, {
                    if (it == null) {
                        sessionManager!!.putKey("email", usuario.email)
                        onCompleteListener!!.onComplete()
                    }else{
                        Toast.makeText(activity!!.applicationContext, R.string.errorConnection, Toast.LENGTH_SHORT).show()
                    }
                })
            }

        })
    }

}
