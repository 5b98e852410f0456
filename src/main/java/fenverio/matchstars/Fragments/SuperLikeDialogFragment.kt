/*
 * A dialog asks for a super-like message and passes it to the onSuperlike callback. The OK button
 * follows the text field: it is enabled and fully opaque only while the trimmed text is non-empty.
 * OK and Cancel both dismiss the dialog, but only OK passes the text, untrimmed, to the callback.
 * onStart stretches the dialog window to full width.
 */
package fenverio.matchstars.Fragments

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import fenverio.matchstars.R

class SuperLikeDialogFragment : DialogFragment() {

    /**
     * Set by the host before the dialog is shown. onDetach sets it to null, so a host that has
     * gone is never called.
     */
    var onSuperlike: ((message: String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_super_like_dialog, container, false)
        val editText = v.findViewById<EditText>(R.id.editTextSuperLikeMessage)
        val buttonOk = v.findViewById<Button>(R.id.buttonOk)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The elvis binds tighter than the comparison, so null text counts as length 0.
                // Whitespace also counts as empty: "  hi " trims to length 2 and enables OK, while
                // "   " trims to 0 and dims OK to half alpha.
                val enable = s?.trim()?.length ?: 0 > 0
                buttonOk.isEnabled = enable
                buttonOk.alpha = if (enable) 1f else 0.5f
            }
        })
        buttonOk.setOnClickListener { _ ->
            dismiss()
            onSuperlike?.invoke(editText.text.toString())
        }
        val buttonCancel = v.findViewById<Button>(R.id.buttonCancel)
        buttonCancel.setOnClickListener { _ ->
            dismiss()
        }
        return v
    }

    override fun onStart() {
        // The window exists by this point, and setting its size before super.onStart means the
        // dialog is shown at full width.
        val window = dialog.window
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        super.onStart()
    }

    override fun onDetach() {
        super.onDetach()
        onSuperlike = null
    }
}
