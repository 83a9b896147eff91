/*
 * Drives the pairing form: it fills in defaults, checks the four fields in order, and passes valid
 * input to submit while locking the form. The caller must call complete when pairing ends, which
 * unlocks the form, wipes the code and password, and can show an error. display decides whether
 * the form, its cancel button and the replace warning are shown.
 */
package com.solririo.mydesk

import android.os.Build
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.solririo.mydesk.network.validatedBackendUrl
import com.solririo.mydesk.storage.DeviceConfig

class PairingForm(
    private val root: View,
    config: DeviceConfig?,
    private val submit: (backendUrl: String, deviceName: String, pairingCode: String, password: String) -> Unit
) {
    private val url = root.findViewById<EditText>(R.id.backend_url)
    private val name = root.findViewById<EditText>(R.id.device_name)
    private val code = root.findViewById<EditText>(R.id.pairing_code)
    private val password = root.findViewById<EditText>(R.id.password)
    private val reveal = root.findViewById<ImageButton>(R.id.reveal)
    private val error = root.findViewById<TextView>(R.id.pair_error)
    private val pair = root.findViewById<Button>(R.id.pair)
    private val cancel = root.findViewById<Button>(R.id.cancel_pair)

    init {
        reset(config)
        // A non-null transformation means the password is currently hidden, so a click reveals it,
        // and the reverse.
        reveal.setOnClickListener { showPassword(password.transformationMethod != null) }
        pair.setOnClickListener { validate() }
        // Only the Done action validates and is reported as handled; other actions keep their
        // default behaviour.
        password.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) validate()
            action == EditorInfo.IME_ACTION_DONE
        }
    }

    fun reset(config: DeviceConfig?, previousServer: String? = null) {
        // A saved config takes precedence over the previous server, which in turn takes precedence
        // over the built-in default.
        url.setText(config?.backendUrl ?: previousServer ?: "https://backend.example")
        name.setText(config?.deviceName ?: Build.MODEL)
        // Starts the cursor at the beginning of the prefilled URL rather than at its end.
        url.setSelection(0)
        code.text?.clear()
        password.text?.clear()
        showPassword(false)
        error.visibility = View.GONE
        listOf(url, name, code, password).forEach { it.error = null }
    }

    fun display(paired: Boolean, editing: Boolean) {
        // The form is hidden only when the device is already paired and not being edited, and
        // cancel and the replace warning appear only when a pairing exists.
        root.visibility = if (paired && !editing) View.GONE else View.VISIBLE
        cancel.visibility = if (paired) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.replace_warning).visibility = cancel.visibility
    }

    fun showPassword(visible: Boolean) {
        // Changing the transformation method resets the selection, so the cursor is saved first
        // and then restored; -1 means there is no selection.
        val cursor = password.selectionEnd
        password.transformationMethod = if (visible) null else PasswordTransformationMethod.getInstance()
        if (cursor >= 0) password.setSelection(cursor)
        reveal.setImageResource(if (visible) R.drawable.ic_eye_off else R.drawable.ic_eye)
        reveal.contentDescription = root.context.getString(if (visible) R.string.hide_password else R.string.show_password)
    }

    private fun validate() {
        // While a submission is in progress, setBusy disables this button, so Done presses from
        // the keyboard are ignored here too.
        if (!pair.isEnabled) return
        error.visibility = View.GONE
        val backendUrl = validatedBackendUrl(url.text.toString(), false)
        val deviceName = name.text.toString().trim()
        val pairingCode = code.text.toString().trim()
        // Only the first failing field, in field order, gets focus and an error; for example, an
        // invalid URL together with a 7-character code reports only the URL.
        when {
            backendUrl == null -> invalid(url, R.string.invalid_url)
            // The length is measured after trimming, so names of 1 to 200 characters pass.
            deviceName.isEmpty() || deviceName.length > 200 -> invalid(name, R.string.invalid_name)
            pairingCode.length != 8 -> invalid(code, R.string.invalid_code)
            // Unlike the other fields, the password is checked and submitted untrimmed.
            password.length() < 8 -> invalid(password, R.string.invalid_password)
            else -> {
                root.context.getSystemService(InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(root.windowToken, 0)
                // Masks the password again before the form locks.
                showPassword(false)
                setBusy(true)
                submit(backendUrl, deviceName, pairingCode, password.text.toString())
            }
        }
    }

    private fun invalid(field: EditText, message: Int) {
        field.requestFocus()
        field.error = root.context.getString(message)
    }

    private fun setBusy(busy: Boolean) {
        // Cancel is disabled as well, so it cannot be pressed while a submission is running.
        listOf(url, name, code, password, reveal, pair, cancel).forEach { it.isEnabled = !busy }
        pair.setText(if (busy) R.string.pairing_progress else R.string.pair_device)
        pair.alpha = if (busy) 0.7f else 1f
    }

    /**
     * failure is a string resource id; null means success and leaves the error hidden, because
     * validate already hid it.
     */
    fun complete(failure: Int? = null) {
        setBusy(false)
        password.text?.clear()
        code.text?.clear()
        if (failure != null) {
            error.setText(failure)
            error.visibility = View.VISIBLE
        }
    }
}
