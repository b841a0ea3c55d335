/*
 * Exercises the WebViewClient and download listener that the main activity installs on its
 * WebView. It covers which links stay inside, what a failed load shows, and which downloads are
 * handed to DownloadManager. The client and WebView come from a fully set-up activity, so its
 * launch page is already the last loaded URL and is the baseline the tests compare against. The
 * download tests read queued requests back from Robolectric's shadow of DownloadManager.
 */
package world.florenda.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlorendaWebClientTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView
    private val client = shadowOf(webView).webViewClient

    /**
     * Only the URL and the main-frame flag vary; the other fields are fixed as a GET with a user
     * gesture.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    @Test
    fun allowedHostsStayInWebViewOtherLinksGoToSystem() {
        // Host matching ignores case and accepts a subdomain of an allowed host, and javascript:
        // URLs are left to the WebView. Returning false here means no activity is started.
        for (url in listOf("https://S.MIRROR.EXAMPLE/b", "javascript:void(0)")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        // Mail links, hosts outside the list and plain http on an allowed host all return true.
        // Each is sent to the system as ACTION_VIEW with its URL unchanged.
        for (url in listOf("mailto:a@site.example", "https://other.example/", "http://site.example/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }

        // From here on, intents with no handler fail to start. The tel: link is still consumed
        // without throwing, and the WebView stays on the launch page.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+100")))
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun failedMainFrameShowsOfflinePage() {
        client.onReceivedError(webView, request("https://site.example/x"), error)
        assertEquals("file:///android_asset/offline.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("offline.html").reader().readText().contains("<html"))
    }

    @Test
    fun failedSubresourceOrFileLoadKeepsPage() {
        client.onReceivedError(webView, request("https://site.example/a.css", mainFrame = false), error)
        // Neither a subresource failure nor a failure of the offline asset itself loads anything.
        // Otherwise the offline page's own failure would load it again.
        client.onReceivedError(webView, request("file:///android_asset/offline.html"), error)
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Puts the client on an allowed-host page first. It then fires the listener with a fixed user
     * agent and a content length of 10.
     */
    private fun download(url: String, disposition: String = "", mime: String = "application/pdf") {
        client.onPageStarted(webView, "https://site.example/", null)
        shadowOf(webView).downloadListener.onDownloadStart(url, "UA/1", disposition, mime, 10L)
    }

    private val downloads
        get() = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Test
    fun downloadOnAllowedHostIsQueuedWithCleanNameAgentAndCookies() {
        CookieManager.getInstance().setCookie("https://site.example/", "sid=42")
        // The filename from the disposition loses its leading dots and its space, giving
        // myreport.pdf. That name is both the title and the destination file under the Download
        // folder. The request also carries the page's user agent and the cookies stored for that
        // host.
        download("https://site.example/files/report.pdf", "attachment; filename=\"..my report.pdf\"")

        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("myreport.pdf", request.title)
        assertEquals("myreport.pdf", request.destination.lastPathSegment)
        assertTrue(request.destination.path!!.contains("Download"))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=42") })
    }

    @Test
    fun longDownloadNameKeepsItsExtension() {
        // The name here is 204 characters: 200 letters plus .pdf. It is cut to 180 while keeping
        // the extension, which leaves 176 letters followed by .pdf.
        download("https://site.example/" + "a".repeat(200) + ".pdf")
        val title = shadowOf(downloads.getRequest(0)).title.toString()
        assertEquals(180, title.length)
        assertTrue(title.endsWith("a.pdf"))
    }

    @Test
    fun inPageAudioAndOtherHostsAreNotDownloaded() {
        // Three cases are not queued: a bare attachment on an extensionless audio path, inline
        // audio, and a file on another host. Audio is queued only once the disposition names a
        // file.
        download("https://site.example/music/stream/1", "attachment", "audio/mpeg")
        download("https://site.example/song.mp3", "inline", "audio/mpeg")
        download("https://other.example/report.pdf")
        assertEquals(0, downloads.requestCount)

        download("https://site.example/song.mp3", "attachment; filename=song.mp3", "audio/mpeg")
        assertEquals(1, downloads.requestCount)
    }
}
