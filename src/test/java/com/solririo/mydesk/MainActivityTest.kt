/*
 * Drives MainActivity under Robolectric: pairing-form checks and storage, the password reveal
 * button, editing and cancelling a saved pairing, the once-per-visit connection offer, and consent
 * dialogs. Every activity is built through open, or through a controller added to opened. close
 * calls E2eeConsentController.cancel and takes each of those activities through pause, stop and
 * destroy. pair writes a saved config straight to SharedPreferences before an activity exists,
 * which is how tests start in the paired state. dialog returns the newest dialog Robolectric saw,
 * which may already be closed.
 */
package com.solririo.mydesk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.solririo.mydesk.storage.DeviceConfig
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()

    private fun pair() = DeviceConfig("https://desk.example", "Desk").save(RuntimeEnvironment.getApplication())

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)

    private fun MainActivity.fill(url: String, name: String, code: String, password: String) =
        listOf(R.id.backend_url to url, R.id.device_name to name, R.id.pairing_code to code, R.id.password to password)
            .forEach { (id, text) -> field(id).setText(text) }

    private fun dialog() = ShadowDialog.getLatestDialog() as SupportDialog?

    @After
    fun close() {
        E2eeConsentController.cancel()
        opened.forEach { it.pause().stop().destroy() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screen() {
        // With nothing saved, the form shows, filled with a default address and this device's
        // model as its name.
        val activity = open()
        assertEquals("https://backend.example", activity.field(R.id.backend_url).text.toString())
        assertEquals(Build.MODEL, activity.field(R.id.device_name).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pairing_form).visibility)
        // Draws the whole window into target/screen.png for looking at. Nothing is asserted about
        // the image.
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun pairingChecksFieldsInOrderThenStoresTheConfig() {
        val activity = open()
        // ftp fails the address check. Only that first failing field gets an error; the empty name
        // is left unflagged.
        activity.fill(" ftp://desk.example ", "", "1234567", "")
        activity.findViewById<View>(R.id.pair).performClick()
        assertEquals(activity.getString(R.string.invalid_url), activity.field(R.id.backend_url).error)
        assertNull(activity.field(R.id.device_name).error)
        // The address and name now pass, but a seven-digit code fails, so the code field takes
        // both the focus and the error.
        activity.fill(" https://desk.example ", "Desk", "1234567", "password")
        activity.findViewById<View>(R.id.pair).performClick()
        assertTrue(activity.field(R.id.pairing_code).hasFocus())
        assertEquals(activity.getString(R.string.invalid_code), activity.field(R.id.pairing_code).error)
        // Eight digits pass. The spaces around the address are trimmed before it is saved.
        activity.fill(" https://desk.example ", "Desk", "12345678", "password")
        activity.findViewById<View>(R.id.pair).performClick()
        assertEquals(DeviceConfig("https://desk.example", "Desk"), DeviceConfig.load(activity))
        // After pairing, the Pair button is enabled again, the code and password are cleared and
        // the form is hidden.
        assertTrue(activity.findViewById<View>(R.id.pair).isEnabled)
        assertEquals("", activity.field(R.id.pairing_code).text.toString() + activity.field(R.id.password).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pairing_form).visibility)
        // complete with a message id makes the pair_error view visible.
        activity.form.complete(R.string.invalid_code)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pair_error).visibility)
        // A second activity reads the saved pairing back into its fields.
        val reopened = open()
        assertEquals("https://desk.example", reopened.field(R.id.backend_url).text.toString())
        assertEquals("Desk", reopened.field(R.id.device_name).text.toString())
    }

    @Test
    fun doneOnThePasswordPairs() {
        val activity = open()
        activity.fill("https://desk.example", "Desk", "12345678", "password")
        // Done on the password keyboard submits the form just as the Pair button does.
        activity.field(R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(DeviceConfig("https://desk.example", "Desk"), DeviceConfig.load(activity))
    }

    @Test
    fun revealShowsAndMasksThePassword() {
        val activity = open()
        val password = activity.field(R.id.password)
        val reveal = activity.findViewById<ImageButton>(R.id.reveal)
        password.setText("password")
        // The caret at 3 must stay where it is when the masking is switched off.
        password.setSelection(3)
        reveal.performClick()
        assertNull(password.transformationMethod)
        assertEquals(3, password.selectionEnd)
        assertEquals(activity.getString(R.string.hide_password), reveal.contentDescription)
        assertEquals(R.drawable.ic_eye_off, shadowOf(reveal.drawable).createdFromResId)
        reveal.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.ic_eye, shadowOf(reveal.drawable).createdFromResId)
    }

    @Test
    fun editingAPairingShowsTheFormUntilCancelled() {
        pair()
        val activity = open()
        // A paired start also offers a connection; cancelling it moves the dialog out of the way.
        dialog()?.cancel()
        val parts = listOf(R.id.pairing_form, R.id.cancel_pair, R.id.replace_warning).map { activity.findViewById<View>(it) }
        assertEquals(View.GONE, parts[0].visibility)
        activity.findViewById<View>(R.id.edit_pair).performClick()
        parts.forEach { assertEquals(View.VISIBLE, it.visibility) }
        activity.field(R.id.backend_url).setText("https://other.example")
        // Cancel puts the saved address back over the edited one and hides the form.
        parts[1].performClick()
        assertEquals(View.GONE, parts[0].visibility)
        assertEquals("https://desk.example", activity.field(R.id.backend_url).text.toString())
    }

    @Test
    fun connectionIsOfferedOncePerVisit() {
        open()
        // Unpaired, no connection is offered.
        assertNull(dialog())
        pair()
        // An activity built after pairing offers a connection to the saved address on its first
        // resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }
        val offer = dialog()!!
        assertEquals("https://desk.example", offer.findViewById<TextView>(R.id.connection_address).text)
        offer.findViewById<View>(R.id.confirm).performClick()
        assertFalse(offer.isShowing)
        // A pause and resume within the same visit offers nothing new; the newest dialog is still
        // the closed one.
        controller.pause().resume()
        assertEquals(offer, dialog())
        // Going through stop counts as leaving the app, so the next resume shows a fresh offer.
        controller.pause().stop().restart().start().resume()
        val again = dialog()!!
        assertTrue(again != offer && again.isShowing)
        again.findViewById<View>(R.id.decline).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the decline, a resume in the same visit shows nothing, so exactly two dialogs were
        // shown in total.
        controller.pause().resume()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun consentShowsFingerprintsAndCountdownAndAnswersOnce() {
        open()
        val answers = mutableListOf<Boolean>()
        E2eeConsentController.request("session", "ab".repeat(32), "cd".repeat(32)) { answers += it }
        shadowOf(Looper.getMainLooper()).idle()
        val consent = dialog()!!
        // Each 64-character fingerprint is shown as four lines of four groups of four characters.
        assertEquals(List(4) { "abab abab abab abab" }.joinToString("\n"), consent.findViewById<TextView>(R.id.browser_fingerprint).text)
        assertEquals(List(4) { "cdcd cdcd cdcd cdcd" }.joinToString("\n"), consent.findViewById<TextView>(R.id.device_fingerprint).text)
        assertEquals(activityString(R.string.e2ee_remaining, 1, 30), consent.findViewById<TextView>(R.id.time_remaining).text)
        consent.findViewById<View>(R.id.confirm).performClick()
        // The second click is ignored, so only one answer, true, is recorded.
        consent.findViewById<View>(R.id.confirm).performClick()
        assertEquals(listOf(true), answers)

        E2eeConsentController.request("first", "ab".repeat(32), "cd".repeat(32)) { answers += it }
        // A new request while one is pending answers the earlier one false at once, before any
        // looper idling.
        E2eeConsentController.request("second", "ab".repeat(32), "cd".repeat(32)) { answers += it }
        assertEquals(listOf(true, false), answers)
        val second = dialog()!!
        // Idling 90 seconds lets the second request run out. It is answered false and its dialog
        // closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        assertEquals(listOf(true, false, false), answers)
        assertFalse(second.isShowing)
    }

    private fun activityString(id: Int, vararg args: Any) = RuntimeEnvironment.getApplication().getString(id, *args)
}
