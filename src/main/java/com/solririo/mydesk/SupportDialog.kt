/*
 * Builds modal dialogs that ask the user to confirm or decline, either a connection to a server or
 * an encryption consent that shows two fingerprints. Decline, a touch outside, back and the
 * countdown running out all go through cancel and report false; confirm dismisses the dialog and
 * reports true. Consent dialogs show a live countdown that starts in onStart and stops in onStop.
 */
package com.solririo.mydesk

import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import kotlin.math.roundToInt

class SupportDialog private constructor(
    context: Context,
    layout: Int,
    private val expiresAt: Long?,
    onDecision: (Boolean) -> Unit
) : Dialog(context, R.style.SupportDialogTheme) {
    companion object {
        fun connection(context: Context, server: String, onDecision: (Boolean) -> Unit) =
            SupportDialog(context, R.layout.dialog_connection, null, onDecision).apply {
                setTitle(R.string.connect_on_open_title)
                findViewById<TextView>(R.id.connection_address).text = server
            }

        fun consent(
            context: Context,
            request: E2eeConsentController.Request,
            onDecision: (Boolean) -> Unit
        ) = SupportDialog(context, R.layout.dialog_consent, request.expiresAt, onDecision).apply {
            setTitle(R.string.e2ee_approve_title)
            findViewById<TextView>(R.id.browser_fingerprint).text = request.browserFingerprint.formatted()
            findViewById<TextView>(R.id.device_fingerprint).text = request.deviceFingerprint.formatted()
        }

        // Groups of four characters, four groups per line
        private fun String.formatted() =
            chunked(4).chunked(4).joinToString("\n") { group -> group.joinToString(" ") }
    }

    private val clock = object : Runnable {
        override fun run() {
            val deadline = expiresAt ?: return
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) {
                cancel()
                return
            }
            // Rounds up so the last partial second still shows as 1; for example, 61,500 ms left
            // gives 62 seconds, passed as 1 minute and 2 seconds.
            val seconds = (remaining + 999) / 1_000
            val view = findViewById<TextView>(R.id.time_remaining)
            // The delay below is 1 to 1000 ms: with 61,500 ms left it waits 500 ms, exactly when
            // the rounded-up count drops to 61.
            view.text = context.getString(R.string.e2ee_remaining, seconds / 60, seconds % 60)
            // Re-run right after the next whole second boundary
            view.postDelayed(this, (remaining - 1) % 1_000 + 1)
        }
    }

    init {
        setContentView(layout)
        setCanceledOnTouchOutside(true)
        setOnCancelListener { onDecision(false) }
        findViewById<View>(R.id.decline).setOnClickListener { cancel() }
        findViewById<View>(R.id.confirm).setOnClickListener {
            // The isShowing check ignores a second tap after dismissal, so true is reported only
            // once.
            if (isShowing) {
                dismiss()
                onDecision(true)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val resources = context.resources
        // The width is the screen width minus 36 dp, clamped to 1 to 420 dp and converted to
        // pixels; for example, a 360 dp screen gives 324 dp.
        val width = (resources.configuration.screenWidthDp - 36).coerceIn(1, 420)
        window?.setLayout((width * resources.displayMetrics.density).roundToInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        if (expiresAt != null) findViewById<TextView>(R.id.time_remaining).post(clock)
    }

    override fun onStop() {
        // Removing the runnable stops the countdown while the dialog is hidden, and onStart
        // restarts it from the current time.
        if (expiresAt != null) findViewById<TextView>(R.id.time_remaining).removeCallbacks(clock)
        super.onStop()
    }
}
