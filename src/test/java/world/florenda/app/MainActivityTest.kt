/*
 * Checks the main activity from the outside: its manifest entry, the WebView setup done at launch,
 * deep links on launch and on new intents, pull-to-refresh, back handling and the WebView
 * lifecycle. Each test builds its own activity through an ActivityController, by default with the
 * launcher intent. It finds the WebView as the first child of the web container. Loads are
 * observed through the shadow's last loaded URL, so a rejected link shows up as the launch page
 * being loaded instead.
 */
package world.florenda.app

import android.content.Intent
import android.content.pm.ActivityInfo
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun webViewOf(controller: ActivityController<MainActivity>) =
        controller.get().findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun launchShowsHomeInWebView() {
        val controller = launch()
        val webView = webViewOf(controller)

        // The theme is read from the manifest entry, so the splash theme must be set there. The
        // WebView sits two levels under the swipe layout, inside the web container.
        val info = context.packageManager.getActivityInfo(controller.get().componentName, 0)
        assertEquals(R.style.Theme_Florenda_Splash, info.theme)
        assertTrue(webView.parent.parent is SwipeRefreshLayout)
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        // The user agent must end with the app token. JavaScript and first-party cookies are on,
        // and third-party cookies are off for this WebView.
        assertTrue(webView.settings.userAgentString.endsWith(" FlorendaApp/1.6.54"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView))
    }

    @Test
    fun deepLinkOpensAllowedHttpsUrlAtLaunchAndWhileRunning() {
        val link = "https://site.example/track/7"
        // Exactly one activity handles a view intent for an allowed HTTPS link. Its singleTask
        // launch mode makes later links arrive through newIntent on the same instance.
        val handlers = context.packageManager.queryIntentActivities(view(link), 0)
        assertEquals(MainActivity::class.java.name, handlers.single().activityInfo.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, handlers.single().activityInfo.launchMode)

        val controller = launch(view(link))
        val webView = webViewOf(controller)
        assertEquals(link, shadowOf(webView).lastLoadedUrl)

        controller.newIntent(view("https://mirror.example/a"))
        assertEquals("https://mirror.example/a", shadowOf(webView).lastLoadedUrl)
        // Plain http and hosts outside the list are not loaded; the launch page is loaded instead.
        // A view intent with no data gets the same result.
        for (other in listOf("http://site.example/x", "https://other.example/x")) {
            controller.newIntent(view(other))
            assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        }
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOnlyAtTopOfAllowedPage() {
        val controller = launch(view("https://site.example/"))
        val webView = webViewOf(controller)
        val swipe = controller.get().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The listener is read from the layout's private field, so refreshes can be fired without
        // a touch gesture.
        val refresh = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener")

        // At the top of an allowed page the first refresh reloads once and leaves the spinner
        // running.
        refresh.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(swipe.isRefreshing)

        // Refresh does not reload in three cases: scrolled down, on the offline asset, and on the
        // launch page URL. The count stays at 1 and the spinner is turned off.
        webView.scrollTo(0, 200)
        refresh.onRefresh()
        webView.scrollTo(0, 0)
        webView.loadUrl("file:///android_asset/offline.html")
        refresh.onRefresh()
        webView.loadUrl("https://app.example/")
        refresh.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        val controller = launch()
        val webView = webViewOf(controller)
        // While history remains, back steps through it instead of finishing the activity.
        shadowOf(webView).setCanGoBack(true)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(controller.get().isFinishing)

        shadowOf(webView).setCanGoBack(false)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)

        // Where the system only moved the task back, history on return is stepped through again.
        shadowOf(webView).setCanGoBack(true)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun lifecycleResumesAndDestroysWebView() {
        val controller = launch()
        val webView = webViewOf(controller)
        // Launch resumes the WebView, and destroying the activity destroys the WebView too.
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
