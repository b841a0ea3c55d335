/*
 * Runs the update check end to end against a local HTTPS MockWebServer. The server returns an
 * update manifest as JSON and, in some tests, an APK; the tests check the dialog, toast and
 * intents the main activity produces. Each test installs a dispatcher, starts the server and
 * launches an activity, then polls, because the check and the download finish asynchronously. A
 * versionCode of 245 counts as newer and opens the dialog; 244 does not.
 */
package world.florenda.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * A local HTTPS server stands in for updates.example; src/test/resources/hosts points the name at
 * this machine (surefire's -Djdk.net.hosts.file).
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    /**
     * The certificate's subject alternative name matches the update host, so hostname verification
     * passes against the local server.
     */
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
    private val server = MockWebServer()
    /**
     * The apk link points at the same HTTPS host, so the download also reaches the local server.
     */
    private val newer = """{"versionCode":245,"title":"Florenda 1.7","summary":"Быстрее","notes":"Исправления",
        "apk":"https://updates.example/app/florenda-245.apk"}"""

    @Before
    fun trustServer() {
        // The default factory for HttpsURLConnection trusts only this certificate, and the server
        // presents it. Both must be in place before an activity starts its check.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Lets the update checks of activities from earlier tests end before this server answers.
        Thread.sleep(1000)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * The update JSON is matched by path prefix, including the t query parameter. Every other path
     * gets the APK response, which is a 404 unless a test supplies one.
     */
    private fun serve(json: () -> MockResponse, apk: () -> MockResponse = { MockResponse().setResponseCode(404) }) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/app/update.json?t=")) json() else apk()
        }
        // Port 443 matches the default HTTPS port of the update URLs, which carry no explicit
        // port.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    private fun json(body: String) = { MockResponse().setBody(body) }

    /**
     * Polls every 20 ms for up to 10 s and idles the main looper between checks, so results posted
     * there are applied. On expiry it throws IllegalStateException with the message timed out.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun launchUntilDialog(): Pair<MainActivity, AlertDialog> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        return activity to ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun newerVersionShowsDialogWithNotesBehindMore() {
        serve(json(newer))
        val (activity, dialog) = launchUntilDialog()

        assertTrue(dialog.isShowing)
        assertEquals("Florenda 1.7", dialog.text(R.id.update_title))
        assertEquals("Быстрее", dialog.text(R.id.update_summary))
        assertEquals("Исправления", dialog.text(R.id.update_notes))
        // The notes are filled in but stay hidden. The more button toggles the scroll view and
        // swaps its label to the hide string and back again.
        val notes = dialog.findViewById<View>(R.id.update_notes_scroll)
        assertEquals(View.GONE, notes.visibility)
        dialog.findViewById<View>(R.id.update_more).performClick()
        assertEquals(View.VISIBLE, notes.visibility)
        assertEquals(activity.getString(R.string.update_hide), dialog.text(R.id.update_more))
        dialog.findViewById<View>(R.id.update_more).performClick()
        assertEquals(View.GONE, notes.visibility)

        // The negative button dismisses the dialog once the looper runs.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun notNewerRecordsCheckSoResumeSkipsUntilForced() {
        serve(json("""{"versionCode":244}"""))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val prefs = controller.get().getSharedPreferences("florenda_update", Context.MODE_PRIVATE)
        // After a not-newer answer, the checked code is stored in the update preferences. The test
        // waits on that value rather than on a dialog, since no dialog appears.
        waitFor { prefs.getInt("last_ok_code", 0) == 244 }
        // Resuming with 800 ms of looper time yields a second request. No third request arrives
        // within 500 ms, and still no dialog is shown.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS)
        waitFor { server.requestCount == 2 }
        repeat(2) { server.takeRequest() }
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun offlineOrServerErrorChangesNothing() {
        // The launch check runs before any server is up and fails. The sleep lets it finish, so it
        // adds nothing to the server's request count.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Thread.sleep(1500)
        serve({ MockResponse().setResponseCode(500) })
        // With the server answering 500, each pause and resume cycle adds two requests, ending at
        // 4. No dialog appears.
        controller.pause().resume()
        waitFor { server.requestCount == 2 }
        controller.pause().resume()
        waitFor { server.requestCount == 4 }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun nowWithoutInstallRightAsksForIt() {
        serve(json(newer))
        val (activity, dialog) = launchUntilDialog()
        // Without the install right, the now button shows a toast and opens the unknown-sources
        // settings screen for this package. The dialog stays open, and the manifest declares
        // REQUEST_INSTALL_PACKAGES.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(activity.getString(R.string.update_allow_install), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:world.florenda.app", settings.dataString)
        assertTrue(dialog.isShowing)
        val requested = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        assertTrue(Manifest.permission.REQUEST_INSTALL_PACKAGES in requested.requestedPermissions!!)
    }

    @Test
    fun nowDownloadsApkAndOpensInstaller() {
        serve(json(newer), { MockResponse().setBody("APK-BYTES") })
        val (activity, dialog) = launchUntilDialog()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val now = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        now.performClick()
        // While the download runs, both buttons are disabled and the now label changes to the
        // downloading string.
        assertFalse(now.isEnabled)
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled)
        assertEquals(activity.getString(R.string.update_downloading), now.text.toString())

        // The installer intent is ACTION_VIEW with the APK MIME type on a content URI from the
        // app's FileProvider authority. The downloaded bytes are written to a fixed file in the
        // cache directory.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("world.florenda.app.fileprovider", install.data!!.authority)
        assertEquals("APK-BYTES", File(activity.cacheDir, "florenda-update.apk").readText())
        // The first recorded request is the manifest; the second must be the APK path taken from
        // the JSON.
        server.takeRequest()
        assertEquals("/app/florenda-245.apk", server.takeRequest().path)
        waitFor { !dialog.isShowing }
    }

    @Test
    fun apkLinkOffTheHttpsUpdateHostFetchesDefaultApk() {
        // A plain-http APK link on another host is not followed. The download goes to the default
        // APK path on the update server instead.
        serve(json(newer.replace("https://updates.example", "http://other.example")), { MockResponse().setBody("APK") })
        val (activity, dialog) = launchUntilDialog()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        server.takeRequest()
        assertEquals("/app/app-debug.apk", server.takeRequest(10, TimeUnit.SECONDS)?.path)
    }

    @Test
    fun failedApkDownloadRestoresButtons() {
        // No APK response is supplied, so the download gets the dispatcher's 404.
        serve(json(newer))
        val (activity, dialog) = launchUntilDialog()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val now = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        now.performClick()

        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.update_failed) }
        // After the failure toast, both buttons are enabled again and the now label is restored.
        // The dialog stays open, so the user can try again.
        assertTrue(now.isEnabled)
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled)
        assertEquals(activity.getString(R.string.update_now), now.text.toString())
        assertTrue(dialog.isShowing)
    }
}
