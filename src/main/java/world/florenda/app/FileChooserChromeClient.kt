/*
 * Connects HTML file inputs in a WebView to the system content picker and returns the chosen URIs
 * to the page. onShowFileChooser stores the page's callback, builds an ACTION_GET_CONTENT chooser
 * from the input's accept list and launches it through a registered result launcher. The result is
 * turned into URIs by urisFrom and handed to deliver, which answers the stored callback once and
 * clears it. Only one request is pending at a time, and activity destruction answers any open
 * request with null. The launcher is registered in the constructor, so the client has to be built
 * before the activity reaches STARTED.
 */
package world.florenda.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Handles WebChromeClient.onShowFileChooser so HTML file inputs can open
 * the native file picker and return the selected URI(s) to the page.
 */
class FileChooserChromeClient(activity: ComponentActivity) : WebChromeClient() {

    /**
     * The registry throws if the activity is already at least STARTED when register is called, and
     * the result callback runs only while the activity is started.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        activity.activityResultRegistry.register(
            REGISTRY_KEY,
            activity,
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            deliver(urisFrom(result))
        }

    /**
     * Holds the single unanswered request, and deliver sets it back to null so each callback is
     * answered once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    init {
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // An open picker request is answered with null on destroy so the page's input is not
            // left waiting.
            override fun onDestroy(owner: LifecycleOwner) = deliver(null)
        })
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // An earlier unanswered request is cancelled with null before it is replaced, because
        // WebView expects every callback to receive a value.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback

        val intent = Intent.createChooser(
            buildGetContentIntent(fileChooserParams),
            fileChooserParams?.title,
        )

        // Returning true promises that the callback will be called later; when no picker exists,
        // it is answered with null first and false is returned.
        return try {
            launcher.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            deliver(null)
            false
        }
    }

    /**
     * The field is cleared before the callback runs, so a new onShowFileChooser started from
     * inside the callback is not cancelled by this call.
     */
    private fun deliver(uris: Array<Uri>?) {
        val cb = filePathCallback ?: return
        filePathCallback = null
        cb.onReceiveValue(uris)
    }

    companion object {
        private const val REGISTRY_KEY = "world.florenda.app.file_chooser"

        /** Fallback MIME types for extensions MimeTypeMap does not resolve. */
        private val EXTRA_MIME = mapOf(
            "mp3" to "audio/mpeg",
            "ogg" to "audio/ogg",
            "wav" to "audio/wav",
            "m4a" to "audio/mp4",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "png" to "image/png",
            "gif" to "image/gif",
            "webp" to "image/webp",
            "pdf" to "application/pdf",
            "zip" to "application/zip",
            "doc" to "application/msword",
            "docx" to
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "mp4" to "video/mp4",
            "webm" to "video/webm",
        )

        /**
         * Builds an ACTION_GET_CONTENT intent for the MIME types the page accepts.
         */
        private fun buildGetContentIntent(
            params: FileChooserParams?,
        ): Intent {
            val mimes = mimeTypesFrom(params)
            return Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = if (mimes.size == 1) mimes[0] else "*/*"
                if (mimes.size > 1) {
                    putExtra(Intent.EXTRA_MIME_TYPES, mimes)
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    params != null && params.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                )
            }
        }

        private fun mimeTypesFrom(params: FileChooserParams?): Array<String> {
            // Each accept entry is split on commas and semicolons, so ".jpg, .png" becomes
            // image/jpeg and image/png, and tokens that cannot be resolved drop out.
            val tokens = params?.acceptTypes.orEmpty()
                .flatMap { it.split(',', ';') }
                .map { it.trim() }
                .mapNotNull { token -> mimeFromAccept(token) }
                .distinct()
            return if (tokens.isEmpty()) arrayOf("*/*") else tokens.toTypedArray()
        }

        private fun mimeFromAccept(accept: String): String? {
            if (accept.isEmpty()) return null
            if ('/' in accept) return accept

            val ext = accept.removePrefix(".").lowercase()
            if (ext.isEmpty()) return null

            // The platform table is tried first, and EXTRA_MIME is used only when it returns null.
            return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext)
                ?: EXTRA_MIME[ext]
        }

        private fun urisFrom(result: ActivityResult): Array<Uri>? {
            if (result.resultCode != Activity.RESULT_OK) return null
            val data = result.data ?: return null
            val clip = data.clipData
            // Multiple selections arrive in clipData. Items without a URI are skipped, and an
            // all-empty clip yields null rather than an empty array.
            if (clip != null && clip.itemCount > 0) {
                val out = ArrayList<Uri>(clip.itemCount)
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let { out.add(it) }
                }
                return if (out.isEmpty()) null else out.toTypedArray()
            }
            // A single pick comes in data.data, and a missing URI gives null, which the page
            // treats as cancelled.
            return data.data?.let { arrayOf(it) }
        }
    }
}
