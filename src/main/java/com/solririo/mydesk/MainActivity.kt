/*
 * The launcher: shows the pairing form until the device is paired, offers a manual connection to
 * the paired server once per visit, and shows encryption consent requests while it is open.
 */
package com.solririo.mydesk

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.solririo.mydesk.storage.DeviceConfig

class MainActivity : Activity() {
    private val prompt = ManualConnectionPrompt()
    /**
     * Null until a pairing is saved. onCreate loads it once and the form callback replaces it, so
     * display and onResume always read the current pairing.
     */
    private var config: DeviceConfig? = null
    internal lateinit var form: PairingForm
    private var connection: SupportDialog? = null
    private var consent: SupportDialog? = null

    /**
     * Kept in a field so that onDestroy removes the same instance that observe received. Any
     * consent dialog already open is dismissed first. A null request only clears the screen; a
     * request shows a new dialog whose answer goes back under that request's id.
     */
    private val consentListener: (E2eeConsentController.Request?) -> Unit = { request ->
        consent?.dismiss()
        consent = request?.let {
            SupportDialog.consent(this, it) { approved -> E2eeConsentController.respond(it.id, approved) }
                .apply { show() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = DeviceConfig.load(this)
        setContentView(R.layout.activity_main)
        // Only the server address and device name are stored; the callback's last two arguments
        // are not used here.
        form = PairingForm(findViewById(R.id.pairing_form), config) { backendUrl, deviceName, _, _ ->
            config = DeviceConfig(backendUrl, deviceName).also { it.save(this) }
            form.complete()
            display(editing = false)
        }
        findViewById<View>(R.id.edit_pair).setOnClickListener { display(editing = true) }
        findViewById<View>(R.id.cancel_pair).setOnClickListener {
            form.reset(config)
            display(editing = false)
        }
        display(editing = false)
        E2eeConsentController.observe(consentListener)
    }

    private fun display(editing: Boolean) {
        form.display(config != null, editing)
        findViewById<View>(R.id.edit_pair).visibility = if (config != null && !editing) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        val server = config?.backendUrl
        // The isShowing check stops a second offer from stacking on one still on screen.
        if (connection?.isShowing != true && prompt.shouldShow(available = server != null, alreadyConnecting = false)) {
            connection = SupportDialog.connection(this, server!!) { prompt.respond() }.apply { show() }
        }
    }

    override fun onStop() {
        prompt.leaveApp()
        super.onStop()
    }

    override fun onDestroy() {
        // This is the instance passed to observe, so the activity gets no more consent requests
        // once it is destroyed.
        E2eeConsentController.remove(consentListener)
        super.onDestroy()
    }
}
