/*
 * A frameless dialog lets the user pick one of three subscription plans, scan a credit card with
 * card.io and send the card and the plan to PaymentService. Tapping a plan tile sets currentPlan.
 * onScanPress copies that plan into cardData and starts the scanner. onActivityResult adds the
 * card fields and starts the payment. The answer goes to the PaymentBus and to onPaymentDone, and
 * on success it also marks the session and UserLike as paid. The ProgressDialog in loader is shown
 * from the scan request until the payment answer arrives or a scan returns without a card.
 */
package fenverio.matchstars.Fragments

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import fenverio.matchstars.Interfaces.SessionManagerInterface
import fenverio.matchstars.R
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.PaymentNotification
import fenverio.matchstars.model.sqlite.UserLike
import fenverio.matchstars.servico.PaymentService
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

class PlanFragment : DialogFragment() {
    private var tip12: TextView? = null
    private var tip6: TextView? = null
    private lateinit var button1: ConstraintLayout
    private lateinit var button6: ConstraintLayout
    private lateinit var button12: ConstraintLayout
    private lateinit var buttonPayment: Button
    private lateinit var sessionManager: SessionManager

    private var loader: ProgressDialog? = null
    /**
     * Sent as plan_id. It starts as the semester plan to match the tile that configureView
     * activates at the end.
     */
    private var currentPlan: String = "semester_plan"
    /**
     * Request body for PaymentService. It is kept across scans, and each scan writes the same keys
     * again instead of clearing the map.
     */
    private val cardData: HashMap<String, String> = HashMap()
    /**
     * Called once with true or false when a payment answer arrives. onDetach sets it to null.
     */
    var onPaymentDone: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.match_dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // The host activity must implement SessionManagerInterface, or this cast throws
        // ClassCastException.
        sessionManager = (activity as SessionManagerInterface).sessionManager
        // The no-title feature has to be requested before the dialog's content is set, and the
        // dialog sets its content only after onCreateView returns.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.plan_fragment_dialog, container, false)
        configureView(view)
        return view
    }

    private fun configureView(v: View) {
        buttonPayment = v.findViewById<View>(R.id.goPayment) as Button
        buttonPayment.setOnClickListener { _ -> onScanPress() }

        val closeDialog = v.findViewById<View>(R.id.closePlanDialog) as TextView
        closeDialog.setOnClickListener { _ -> dismiss() }

        tip12 = v.findViewById<View>(R.id.tip_12) as TextView
        tip6 = v.findViewById<View>(R.id.tip_6) as TextView

        button12 = v.findViewById<View>(R.id.plan_12) as ConstraintLayout
        // Example: from semester_plan, this activates plan_12, deactivates the other two tiles and
        // swaps tip_6 for tip_12. Tapping the tile that is already selected changes nothing.
        button12.setOnClickListener {
            if (currentPlan != "yearly_plan") {
                button12.isActivated = true
                currentPlan = "yearly_plan"
                button6.isActivated = false
                button1.isActivated = false
                tip6!!.visibility = View.GONE
                tip12!!.visibility = View.VISIBLE
            }
        }

        button6 = v.findViewById<View>(R.id.plan_6) as ConstraintLayout
        button6.setOnClickListener {
            if (currentPlan != "semester_plan") {
                button6.isActivated = true
                currentPlan = "semester_plan"
                button12.isActivated = false
                button1.isActivated = false
                tip6!!.visibility = View.VISIBLE
                tip12!!.visibility = View.GONE
            }
        }

        button1 = v.findViewById<View>(R.id.plan_1) as ConstraintLayout
        // The monthly plan hides both tips.
        button1.setOnClickListener {
            if (currentPlan != "monthly_plan") {
                button1.isActivated = true
                currentPlan = "monthly_plan"
                button12.isActivated = false
                button6.isActivated = false
                tip6!!.visibility = View.GONE
                tip12!!.visibility = View.GONE
            }
        }

        // Sets the starting state to match the default value of currentPlan, since no click has
        // run yet.
        button6.isActivated = true
        tip6!!.visibility = View.VISIBLE
    }

    /**
     * Shows the loader before leaving for the card.io scanner, which requires expiry, CVV and
     * cardholder name. The chosen plan is stored here, so the result handler only has to add card
     * fields.
     */
    private fun onScanPress() {
        loader = ProgressDialog(activity)
        loader!!.setMessage(getString(R.string.loading))
        loader!!.show()
        val scanIntent = Intent(activity, CardIOActivity::class.java)

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, false)
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true)
        cardData["plan_id"] = currentPlan
        // The answer comes back to onActivityResult under REQUEST_SCAN.
        startActivityForResult(scanIntent, REQUEST_SCAN)
    }

    /**
     * A payment starts only for a REQUEST_SCAN answer that carries a scan result. Any other answer
     * falls to the second branch, such as a cancelled scan with null data or another request code,
     * and that branch only hides the loader.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == REQUEST_SCAN && data != null && data.hasExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT) -> {
                val scanResult = data.getParcelableExtra<CreditCard>(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT)
                scanResult?.let {
                    cardData["number"] = scanResult.formattedCardNumber
                    cardData["exp_month"] = scanResult.expiryMonth.toString()
                    cardData["exp_year"] = scanResult.expiryYear.toString()
                    cardData["cvv"] = scanResult.cvv
                    cardData["name"] = scanResult.cardholderName
                    if (loader != null) {
                        if (loader!!.isShowing && !cardData.contains("number")) {
                            loader!!.dismiss()
                        }
                    }
                    if (cardData.contains("number")) {
                        // The loader is created again if none exists, so progress is still shown
                        // while the payment runs.
                        if (loader == null) {
                            loader = ProgressDialog(activity)
                            loader!!.setMessage(getString(R.string.loading))
                            loader!!.show()
                        }

                        // The loader is dismissed first whatever the outcome. On success, the bus
                        // notification and dismiss() run before the session and UserLike are
                        // marked as paid. The toasts use the application, which stays when the
                        // dialog is closed before the answer comes.
                        val appContext = activity!!.applicationContext
                        // The callback receives a success flag and a message that is shown to the
                        // user in both cases. The third argument is ignored.
                        PaymentService.payment(cardData) { result, message, _ ->
                            loader?.dismiss()
                            if (result) {
                                val paymentBus = fenverio.matchstars.bus.PaymentBus.getInstance()
                                val payment = PaymentNotification(true)
                                payment.type = "payment"
                                paymentBus.post(payment)
                                dismiss()

                                val toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG)
                                toast.show()
                                sessionManager.updatePayment(true)
                                UserLike.updatePayment(true)

                                onPaymentDone?.invoke(true)

                            } else {

                                val toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG)
                                toast.show()
                                val paymentBus = fenverio.matchstars.bus.PaymentBus.getInstance()
                                val payment = PaymentNotification(false)
                                payment.type = "payment"
                                paymentBus.post(payment)
                                onPaymentDone?.invoke(false)
                            }
                        }
                    }
                }
            }
            loader != null -> {
                if (loader!!.isShowing) {
                    loader!!.dismiss()
                }
            }
        }
    }

    /**
     * Setting the callback to null means a payment answer that arrives after detach skips
     * onPaymentDone.
     */
    override fun onDetach() {
        super.onDetach()
        onPaymentDone = null
    }

    /**
     * Adds the dialog with a plain commit. If the transaction throws IllegalStateException, for
     * example after the manager's state has been saved, the dialog is not shown and the caller
     * gets no error.
     */
    override fun show(manager: FragmentManager, tag: String) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: IllegalStateException) {
        }
    }

    companion object {
        /**
         * Request code that onActivityResult checks to recognise the card.io answer.
         */
        private val REQUEST_SCAN = 100
    }
}
