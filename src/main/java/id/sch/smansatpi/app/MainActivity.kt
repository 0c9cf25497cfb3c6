/*
 * Hosts the school portal in a WebView behind a splash video and connects what the page does to
 * the app. onCreate prepares the notification channel and permission, picks a splash, wires
 * PortalClient for link filtering, errors and hiding the splash, and PortalChromeClient for
 * progress and uploads, then loads a notification's internal URL or the start URL. Page scripts
 * reach the SmansaApp bridge, which records backend registration and refreshes the push badge.
 * fileCallback and cameraPhoto carry one upload from onShowFileChooser to onActivityResult, and
 * rendererGone makes retry rebuild the activity instead of reloading.
 */
package id.sch.smansatpi.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var splashVideo: SplashVideoView
    /**
     * Set when the renderer process dies and never cleared in this instance, so every later retry
     * recreates the activity.
     */
    private var rendererGone = false
    /**
     * The page's pending upload; it gets exactly one answer, possibly null, and is cleared once
     * answered.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output URI handed to the camera for the current chooser; null when no camera was offered.
     */
    private var cameraPhoto: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Replaces the launch theme.
        setTheme(R.style.Theme_SMANSATPI)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        splashVideo = findViewById(R.id.splashVideo)

        SmansaFirebaseMessagingService.ensureNotificationChannel(this)
        val notifications = Manifest.permission.POST_NOTIFICATIONS
        // The notification permission is a runtime permission only from API 33; the request's
        // result is not handled here.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(notifications) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(notifications), 0)
        }
        // Started before the first load so the splash covers it; onPageFinished or showError
        // removes it.
        playSplash()

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Exposed to page scripts as window.SmansaApp, which needs JavaScript enabled above.
        webView.addJavascriptInterface(SmansaAppBridge(), "SmansaApp")
        webView.webViewClient = PortalClient()
        webView.webChromeClient = PortalChromeClient()
        findViewById<View>(R.id.retryButton).setOnClickListener { retry() }
        updateFcmStatus()
        // notificationUrl gives null for a missing or non-internal URL, so such launches fall back
        // to the start page.
        webView.loadUrl(notificationUrl(intent) ?: NavigationPolicy.START_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later getIntent calls see this intent; without an internal URL the current
        // page stays as it is.
        setIntent(intent)
        notificationUrl(intent)?.let(webView::loadUrl)
    }

    override fun onResume() {
        super.onResume()
        // Registration can change while the activity is paused, for example when a new
        // installation ID arrives, so the badge is reread on each resume.
        updateFcmStatus()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes keep the default handling.
        if (requestCode != REQUEST_FILES) return super.onActivityResult(requestCode, resultCode, data)
        // Picked files, else the camera's photo; a cancel gives null.
        val picked = data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
            ?: (data?.data ?: cameraPhoto)?.let { arrayOf(it) }
        // A two-file pick gives a two-element array from clipData and a single pick gives
        // data.data. The camera returns no data, so cameraPhoto is used, and any result other than
        // RESULT_OK sends null even when a photo URI exists.
        fileCallback?.onReceiveValue(picked?.takeIf { resultCode == RESULT_OK })
        // Cleared so the next chooser does not answer this callback a second time.
        fileCallback = null
    }

    private fun playSplash() {
        val preferences = getSharedPreferences("smansa_splash", MODE_PRIVATE)
        // The last index is -1 on first launch; as RulesTest checks, select avoids repeating the
        // stored index unless there is only one video.
        val index = SplashSelector.select(SPLASH_VIDEOS.size, preferences.getInt(KEY_LAST_SPLASH, -1))
        preferences.edit().putInt(KEY_LAST_SPLASH, index).apply()
        // The poster stays until the player reports its first frame or an error, which is when
        // this callback runs.
        splashVideo.play(SPLASH_VIDEOS[index]) { findViewById<View>(R.id.splashPoster).visibility = View.GONE }
    }

    private fun hideSplash() {
        // Runs on every finished page and every error, so the splash never hides the error panel.
        findViewById<View>(R.id.splashLayer).visibility = View.GONE
        splashVideo.release()
    }

    private fun notificationUrl(intent: Intent): String? =
        intent.getStringExtra("notification_url")?.takeIf(NavigationPolicy::isInternal)

    private fun updateFcmStatus() {
        // Shows connected only after the page confirms registration through the bridge.
        val registered = FcmRegistrationStore.isRegisteredWithBackend(this)
        val fcmStatus = findViewById<TextView>(R.id.fcmStatus)
        fcmStatus.setText(if (registered) R.string.fcm_ok else R.string.fcm_not_connected)
        fcmStatus.setBackgroundResource(
            if (registered) R.drawable.fcm_status_background else R.drawable.fcm_status_error_background
        )
    }

    private fun showError(message: Int, vararg args: Any) {
        // Args fill the string's placeholders, for example the status code 503 in error_http.
        findViewById<TextView>(R.id.errorMessage).text = getString(message, *args)
        findViewById<View>(R.id.errorPanel).visibility = View.VISIBLE
        // An error can arrive before any page finishes, and the splash would otherwise cover the
        // panel.
        hideSplash()
    }

    private fun retry() {
        // A WebView whose renderer is gone cannot be reused.
        if (rendererGone) return recreate()
        findViewById<View>(R.id.errorPanel).visibility = View.GONE
        webView.reload()
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private inner class SmansaAppBridge {
        @JavascriptInterface
        fun getInstallationId(): String = FcmRegistrationStore.getInstallationId(this@MainActivity)

        @JavascriptInterface
        fun setRegisteredWithBackend(registered: Boolean) {
            FcmRegistrationStore.setRegisteredWithBackend(this@MainActivity, registered)
            // JavaScript calls arrive off the main thread.
            runOnUiThread(::updateFcmStatus)
        }
    }

    private inner class PortalClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // False lets the WebView load internal URLs itself; every other URL returns true, so
            // the WebView never loads it.
            if (NavigationPolicy.isInternal(uri.toString())) return false
            if (uri.scheme?.lowercase() !in EXTERNAL_SCHEMES) {
                toast(R.string.error_unsafe)
            } else try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                toast(R.string.error_no_handler)
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String) = hideSplash()

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures replace the page; a failed image or script is ignored.
            if (request.isForMainFrame) showError(R.string.error_network)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (request.isForMainFrame) showError(R.string.error_http, response.statusCode)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Cancelling stops the load over a failing certificate, and the error is shown for any
            // frame.
            handler.cancel()
            showError(R.string.error_ssl)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            rendererGone = true
            showError(R.string.error_renderer)
            // Returning true reports the crash as handled so the app process is not killed, but
            // this WebView cannot be used again.
            return true
        }
    }

    private inner class PortalChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            val webProgress = findViewById<ProgressBar>(R.id.webProgress)
            webProgress.progress = newProgress
            // The bar hides at 100 and reappears when the next load reports less.
            webProgress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }

        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            // Only one request can be pending.
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            // Reset so a photo URI from an earlier chooser cannot be returned for this one.
            cameraPhoto = null
            val chooser = Intent.createChooser(params.createIntent(), getString(R.string.file_chooser_title))
            if (UploadPolicy.acceptsImages(params.acceptTypes.toList())) {
                // getUriForFile throws unless a provider with this authority has a path covering
                // cache/camera.
                val photo = File.createTempFile("photo", ".jpg", File(cacheDir, "camera").apply { mkdirs() })
                cameraPhoto = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", photo)
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraPhoto)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
            }
            // The answer arrives in onActivityResult; returning true tells the WebView the app now
            // owns the callback.
            startActivityForResult(chooser, REQUEST_FILES)
            return true
        }
    }

    companion object {
        private const val REQUEST_FILES = 1
        private const val KEY_LAST_SPLASH = "last_splash_index"
        /**
         * Only these schemes are handed to other apps; any other non-internal link is refused.
         */
        private val EXTERNAL_SCHEMES = setOf("https", "mailto", "tel")
        /**
         * The stored splash index points into this array, so reordering it changes which video
         * counts as the last one.
         */
        private val SPLASH_VIDEOS =
            intArrayOf(R.raw.splash_1, R.raw.splash_2, R.raw.splash_3, R.raw.splash_4, R.raw.splash_5)
    }
}
