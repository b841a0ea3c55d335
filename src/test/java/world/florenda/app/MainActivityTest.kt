package world.florenda.app

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsHomeInWebView() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val info = context.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(R.style.Theme_Florenda_Splash, info.theme)
        val webView = activity.findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView
        assertTrue(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isEnabled)
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" FlorendaApp/1.6.54"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView))
    }
}
