/*
 * Drives the file-input handling of the WebView's chrome client inside a fully set-up main
 * activity. Each test calls onShowFileChooser with hand-built params and reads the chooser intent
 * the activity started for a result. It then feeds a result back through the activity and checks
 * what the page callback received. The answers list records every callback call in order, with
 * null when no files come back, so its length also counts how many choosers were answered.
 */
package world.florenda.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileChooserChromeClientTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView
    private val answers = mutableListOf<List<Uri>?>()

    /**
     * Accept types are passed as one comma-separated string. The call must return true, which
     * tells the WebView that the client now holds the callback.
     */
    private fun choose(accept: String, mode: Int = FileChooserParams.MODE_OPEN): Intent {
        val params = object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun fileInputOpensGetContentForItsTypesAndGetsPickedUri() {
        val chooser = choose(".pdf,image/*")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("*/*", content.type)
        assertArrayEquals(arrayOf("application/pdf", "image/*"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertFalse(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))

        val picked = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)
    }

    @Test
    fun multipleModeReturnsEveryPickedUri() {
        // A single accept type is set directly as the intent type, and multiple mode turns on
        // EXTRA_ALLOW_MULTIPLE. The picked URIs come back through ClipData and reach the callback
        // in their clip order.
        val chooser = choose("image/*", FileChooserParams.MODE_OPEN_MULTIPLE)
        @Suppress("DEPRECATION")
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", content.type)
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val first = Uri.parse("content://docs/1")
        val second = Uri.parse("content://docs/2")
        val clip = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(listOf(first, second)), answers)
    }

    @Test
    fun cancelSecondChooserAndDestroyAnswerNull() {
        val chooser = choose("")
        @Suppress("DEPRECATION")
        assertEquals("*/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)

        choose(".mp3")
        choose(".mp3")
        controller.pause().stop().destroy()
        assertEquals(listOf(null, null, null), answers)
    }
}
