/*
 * Keeps the WebView on a fixed set of HTTPS hosts and passes every other navigation to the system
 * with ACTION_VIEW. It shows the bundled offline page when a main-frame load fails, and it sends
 * downloads to DownloadManager. isAllowedHttpsHost is the shared gate for navigation, for skipping
 * in-page audio streams and for queuing downloads, so downloads from any other host are dropped.
 * The download listener is installed again at the start of every page load. Download file names
 * come from URLUtil.guessFileName and are reduced to one safe, length-capped path component.
 */
package world.florenda.app

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Navigation to allowed HTTPS hosts stays in the WebView.
 * Everything else is handed off to the system.
 */
class FlorendaWebClient : WebViewClient() {

    /**
     * Returning true stops the WebView from loading the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        shouldOverride(view, request.url)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Setting the listener replaces the previous one on the same WebView, so repeating this on
        // each page start is harmless.
        attachDownloadListener(view)
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Failed subresources such as images or scripts are ignored, and only a failed main
        // document switches to the offline page.
        if (!request.isForMainFrame) return
        // A failing file: URL, including the offline page itself, is not redirected again, which
        // prevents a reload loop.
        if (request.url.scheme.equals("file", ignoreCase = true)) return
        view.loadUrl(OFFLINE_URL)
    }

    private fun shouldOverride(view: WebView, uri: Uri): Boolean {
        // A missing scheme becomes an empty string, which matches neither set nor https, so the
        // URI is handed to the system.
        val scheme = uri.scheme?.lowercase().orEmpty()
        if (scheme in IN_WEBVIEW_SCHEMES) return false
        // A plain http link to an allowed host fails this check because the scheme must be https,
        // so it leaves the WebView.
        if (isAllowedHttpsHost(uri)) return false

        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            // No handler installed — keep the user in the current page.
        }
        // True is returned even when no app handles the URI, so the WebView never loads a
        // disallowed URL.
        return true
    }

    companion object {
        private const val OFFLINE_URL = "file:///android_asset/offline.html"

        private val ALLOWED_HTTPS_HOSTS = setOf(
            "site.example", "www.site.example", "s.site.example",
            "mirror.example", "www.mirror.example", "s.mirror.example",
        )

        /** Schemes that should never trigger ACTION_VIEW hand-off. */
        private val IN_WEBVIEW_SCHEMES = setOf(
            "about", "file", "javascript", "blob", "data",
        )

        /**
         * Scheme and host are compared without regard to case, and the host must match exactly; a
         * null host is never in the set.
         */
        fun isAllowedHttpsHost(uri: Uri): Boolean =
            uri.scheme?.lowercase() == "https" &&
                uri.host?.lowercase() in ALLOWED_HTTPS_HOSTS

        fun attachDownloadListener(webView: WebView) {
            webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                if (isInPageMusicStream(url, mimeType, contentDisposition)) return@setDownloadListener
                enqueueAllowedHttpsDownload(
                    context = webView.context,
                    url = url,
                    userAgent = userAgent,
                    contentDisposition = contentDisposition,
                    mimeType = mimeType,
                )
            }
        }

        /** Audio streams played inside the page must not become downloads. */
        private fun isInPageMusicStream(
            url: String,
            mimeType: String?,
            contentDisposition: String?,
        ): Boolean {
            val uri = Uri.parse(url)
            // Streams from other hosts are not suppressed here, but the enqueue step rejects them
            // anyway.
            if (!isAllowedHttpsHost(uri)) return false
            if (uri.path.orEmpty().lowercase().startsWith("/music/stream")) return true
            val mime = mimeType.orEmpty().lowercase()
            val disposition = contentDisposition.orEmpty().lowercase()
            // For example, audio/mpeg with "attachment; filename=a.mp3" becomes a download, while
            // audio/mpeg with no disposition is treated as playback.
            return mime.startsWith("audio/") && !disposition.contains("attachment")
        }

        private fun enqueueAllowedHttpsDownload(
            context: Context,
            url: String,
            userAgent: String?,
            contentDisposition: String?,
            mimeType: String?,
        ) {
            val uri = Uri.parse(url)
            if (!isAllowedHttpsHost(uri)) return

            val name = safeDownloadName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(uri).apply {
                setTitle(name)
                setDescription(name)
                if (!mimeType.isNullOrBlank()) setMimeType(mimeType)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The name has been sanitized so it stays a single file inside the public
                // Downloads folder.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                // The WebView's cookies for the URL are forwarded so that DownloadManager's
                // separate request carries the same session.
                CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let {
                    addRequestHeader("Cookie", it)
                }
            }
            val manager = context.applicationContext
                .getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
            try {
                manager.enqueue(request)
            } catch (_: Exception) {
                // The download could not be queued; keep the current page usable.
            }
        }

        private fun safeDownloadName(
            url: String,
            contentDisposition: String?,
            mimeType: String?,
        ): String {
            val guessed = URLUtil.guessFileName(url, contentDisposition, mimeType)
            return sanitizeFileName(guessed)
        }

        private fun sanitizeFileName(raw: String): String {
            // Backslashes become slashes and only the last segment is kept, so "a\b/c.txt" becomes
            // "c.txt".
            var name = raw.trim().replace('\\', '/').substringAfterLast('/')
            name = name.replace("..", "")
            // Every character at or below a space is removed, so "my file.pdf" becomes
            // "myfile.pdf".
            name = name.filter { it > ' ' && it != '/' && it != '\\' && it != '\u0000' }
            // Leading dots are stripped so the result is not a hidden file, and a name left blank
            // becomes "download".
            name = name.trimStart('.')
            if (name.isBlank()) name = "download"
            if (name.length <= MAX_DOWNLOAD_NAME) return name

            val dot = name.lastIndexOf('.')
            // The extension is kept when it is 2 to 8 characters including the dot. A
            // 200-character name ending in ".pdf" keeps 176 characters plus ".pdf", which is 180.
            if (dot > 0 && name.length - dot in 2..8) {
                val ext = name.substring(dot)
                return name.take(MAX_DOWNLOAD_NAME - ext.length) + ext
            }
            return name.take(MAX_DOWNLOAD_NAME)
        }

        private const val MAX_DOWNLOAD_NAME = 180
    }
}
