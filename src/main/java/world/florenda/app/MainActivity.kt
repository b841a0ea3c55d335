package world.florenda.app

import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.content.Intent
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the app theme before the activity's window is set up.
        setTheme(R.style.Theme_Florenda)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        swipeRefresh.setColorSchemeColors(0xFFFF0040.toInt())

        webView = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                loadsImagesAutomatically = true
                blockNetworkImage = false
                blockNetworkLoads = false
                // An HTTPS page may not load any HTTP subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = false
                userAgentString = "$userAgentString FlorendaApp/1.6.54"
            }

            val cookies = CookieManager.getInstance()
            cookies.setAcceptCookie(true)
            cookies.setAcceptThirdPartyCookies(this, false)
            cookies.flush()
            webViewClient = FlorendaWebClient()
            webChromeClient = FileChooserChromeClient(this@MainActivity)
        }

        val container = findViewById<FrameLayout>(R.id.web_container)
        container.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Returning true while the page is scrolled down keeps the pull-to-refresh gesture from
        // starting mid-page.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
        swipeRefresh.setOnRefreshListener {
            val currentUrl = webView.url ?: ""
            // Only reload when scrolled to the top, on an allowed HTTPS host and
            // not on the offline page; otherwise just dismiss the spinner.
            val shouldReload = webView.scrollY == 0
                    && FlorendaWebClient.isAllowedHttpsHost(Uri.parse(currentUrl))
                    && !currentUrl.contains("offline.html", ignoreCase = true)
            if (shouldReload) {
                swipeRefresh.isRefreshing = true
                webView.reload()
                // The spinner is cleared after 1.5 s whether or not the reload has finished.
                webView.postDelayed({ swipeRefresh.isRefreshing = false }, 1500L)
            } else {
                swipeRefresh.isRefreshing = false
            }
        }

        val startUrl = resolveStartUrl(intent)
        webView.loadUrl(startUrl)

        // Check for an update shortly after the start page begins loading.
        webView.postDelayed({ UpdateChecker(this).check(true) }, 800L)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // Disabling this callback before re-dispatching lets the dispatcher fall
                    // through to the default back action instead of calling this handler again;
                    // it is enabled again for when the system only moved the task to the back.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later intent lookups see this one rather than the launch
        // intent.
        setIntent(intent)
        // The guard avoids touching the lateinit WebView before onCreate has assigned it.
        if (::webView.isInitialized) {
            webView.loadUrl(resolveStartUrl(intent))
        }
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            webView.onResume()
            // resumeTimers applies process-wide, to every WebView, not just this one.
            webView.resumeTimers()
        }
        // Every resume also re-checks for an update.
        UpdateChecker(this).check(false)
    }

    override fun onPause() {
        // Flushing here writes session cookies to storage before the process may be killed in the
        // background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    private fun resolveStartUrl(intent: Intent?): String {
        // A missing intent or one without data opens the home page, and links to hosts that fail
        // the HTTPS allow check fall back to it too.
        val data = intent?.data ?: return HOME_URL
        return if (FlorendaWebClient.isAllowedHttpsHost(data)) data.toString() else HOME_URL
    }

    companion object {
        private const val HOME_URL = "https://app.example/"
    }
}
