/*
 * Robolectric tests that drive MainActivity through its real callbacks and read the results from
 * shadows. Start is not a check; it launches the app once, prints the loaded URL and panel states,
 * and saves a screenshot. launch builds whichever activity an intent names and runs it through
 * setup. In AppTest, the activity is created lazily on first use of controller, player captures
 * the shadow MediaPlayer so splash events can be fired, and the WebView client callbacks are
 * called directly with a fake main-frame request.
 */
package id.sch.smansatpi.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.*
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File

/** The README's start command, not a test: opens the app as the launcher does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // setup has already run create, start and resume, so the first load and the splash have
        // started.
        val activity = launch().get()
        val screen = activity.window.decorView
        fun shown(id: Int) = activity.findViewById<View>(id).isShown
        println("URL loaded: ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}\n" +
            "Splash shown: ${shown(R.id.splashLayer)}, error panel shown: ${shown(R.id.errorPanel)}\n" +
            "Push status: ${activity.findViewById<TextView>(R.id.fcmStatus).text}")
        // Native graphics mode, set on the class, is what lets draw produce real pixels here.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target directory must already exist, since outputStream does not create it.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Opens [intent]'s activity, by default the launcher's. */
@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent? = null) = RuntimeEnvironment.getApplication().let { app ->
    val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // The class comes from the intent's component, so a notification's content intent launches its
    // own target exactly as the launcher intent does.
    Robolectric.buildActivity(Class.forName(start.component!!.className) as Class<MainActivity>, start).setup()
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val portal = NavigationPolicy.START_URL
    private var player: ShadowMediaPlayer? = null

    init {
        // Gives every data source default media info so the shadow player can prepare the raw
        // splash resources.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Keeps the most recently created player's shadow, which is the one a splash test drives.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    }

    /**
     * Launching lazily lets a test change stored state first; the registration test calls
     * onRegistered before onCreate reads the badge.
     */
    private val controller by lazy { launch() }
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    private val client get() = shadowOf(web).webViewClient
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun message() = activity.findViewById<TextView>(R.id.errorMessage).text.toString()

    /**
     * Always main frame, so the error callbacks take the branch that shows the panel.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchAsksForNotificationsAndPlaysAnotherSplashEachTime() {
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val splash = app.getSharedPreferences("smansa_splash", 0)
        val first = splash.getInt("last_splash_index", -1)
        // A second launch must store a different splash index than the first.
        launch()
        assertNotEquals(first, splash.getInt("last_splash_index", -1))
        // onPageFinished is called directly because no page really loads here.
        client.onPageFinished(web, portal)
        assertFalse(shown(R.id.splashLayer))
    }

    @Test
    fun splashFirstFrameCallbackFiresOnceAndOnPlayerError() {
        var calls = 0
        val view = SplashVideoView(app)
        view.play(R.raw.splash_1) { calls++ }
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 9, 9)
        // The first frame is reported twice but must count once; the second view counts once on a
        // player error, which gives 2.
        repeat(2) { player!!.invokeInfoListener(MEDIA_INFO_VIDEO_RENDERING_START, 0) }
        view.play(R.raw.splash_2) { calls++ }
        view.onSurfaceTextureAvailable(SurfaceTexture(0), 9, 9)
        player!!.invokeErrorListener(1, 0)
        assertEquals(2, calls)
    }

    @Test
    fun browseRunsScriptsShowsProgressAndGoesBackThroughHistory() {
        assertEquals(portal, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertFalse(shown(R.id.webProgress))
        // With history available, back goes to the previous page instead of finishing the
        // activity.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun linksStayInsideOpenInAnotherAppOrAreRefused() {
        fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url))
        // An internal link returns false so the WebView loads it in place.
        assertFalse(open(portal + "news"))
        assertTrue(open("tel:0771"))
        assertEquals(Uri.parse("tel:0771"), shadowOf(activity).nextStartedActivity.data)
        // The intent scheme is refused with a toast, but it still returns true so the WebView
        // never loads it.
        assertTrue(open("intent://scan#Intent;end"))
        assertEquals(text(R.string.error_unsafe), ShadowToast.getTextOfLatestToast())
        // This makes startActivity throw ActivityNotFoundException when nothing resolves, so the
        // https link reaches the no-handler toast.
        shadowOf(app).checkActivities(true)
        assertTrue(open("https://x.example/"))
        assertEquals(text(R.string.error_no_handler), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainFrameErrorsShowThePanelAndRetryReloadsOrRecreates() {
        val first = activity
        client.onReceivedHttpError(web, request(portal), WebResourceResponse(null, null, 503, "Unavailable", null, null))
        assertEquals(text(R.string.error_http, 503), message())
        activity.findViewById<View>(R.id.retryButton).performClick()
        // While the renderer is alive, retry only hides the panel and reloads once.
        assertTrue(!shown(R.id.errorPanel) && shadowOf(web).reloadInvocations == 1)
        assertTrue(client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertEquals(text(R.string.error_renderer), message())
        activity.findViewById<View>(R.id.retryButton).performClick()
        // recreate is posted, so the looper must run before the controller holds the new activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(first, activity)
    }

    @Test
    fun uploadsOfferTheCameraAndReturnThePhotoPickedFilesOrNull() {
        val results = mutableListOf<Array<Uri>?>()
        fun choose(type: String): Intent {
            shadowOf(web).webChromeClient.onShowFileChooser(web, { results += it },
                object : WebChromeClient.FileChooserParams() {
                    override fun getMode() = MODE_OPEN
                    override fun getAcceptTypes() = arrayOf(type)
                    override fun isCaptureEnabled() = false
                    override fun getTitle() = null
                    override fun getFilenameHint() = null
                    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
                })
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        // This first request stays pending, and the next choose answers it with null.
        choose("image/*")
        val chooser = choose("image/*")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // RESULT_OK with no data falls back to the camera's photo URI.
        shadowOf(activity).receiveResult(chooser, RESULT_OK, null)
        val picked = Uri.parse("content://downloads/1")
        shadowOf(activity).receiveResult(choose("application/pdf"), RESULT_OK, Intent().setData(picked))
        // A cancel yields null even though data is missing too.
        shadowOf(activity).receiveResult(choose("*/*"), RESULT_CANCELED, null)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // Expected order: null for the superseded request, then the photo, the picked file, and
        // null for the cancel.
        assertEquals(listOf(null, photo, picked, null), results.map { it?.single() })
    }

    @Test
    fun registrationAcknowledgedByThePageShowsConnectedUntilTheIdChanges() {
        val service = Robolectric.setupService(SmansaFirebaseMessagingService::class.java)
        service.onRegistered("install-1")
        val status = activity.findViewById<TextView>(R.id.fcmStatus)
        assertEquals(text(R.string.fcm_not_connected), status.text.toString())
        val bridge = shadowOf(web).getJavascriptInterface("SmansaApp")
        // Calls the annotated bridge method by name through reflection, as page JavaScript would.
        fun call(name: String, vararg args: Any) = bridge.javaClass.methods
            .single { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }.invoke(bridge, *args)
        call("setRegisteredWithBackend", true)
        assertEquals(text(R.string.fcm_ok), status.text.toString())
        // A blank ID is ignored and a padded one is trimmed, so the stored ID is still install-1
        // and the confirmed flag survives.
        service.onRegistered("  ")
        service.onRegistered(" install-1 ")
        assertEquals("install-1", call("getInstallationId"))
        // pause and resume trigger onResume, which rereads the store into the badge.
        controller.pause().resume()
        assertEquals(R.drawable.fcm_status_background, shadowOf(status.background).createdFromResId)
        // A different installation ID drops the confirmation, so the badge turns to its error
        // background.
        service.onRegistered("install-2")
        controller.pause().resume()
        assertEquals(R.drawable.fcm_status_error_background, shadowOf(status.background).createdFromResId)
    }

    private fun receive(vararg data: Pair<String, String>, notification: RemoteMessage.Notification? = null): Notification? {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Clearing first lets singleOrNull return only this message's notification.
        manager.cancelAll()
        Robolectric.setupService(SmansaFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf(*data), notification))
        return shadowOf(manager).allNotifications.singleOrNull()
    }

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun messageNotificationOpensTheAppAtItsUrl() {
        val url = portal + "news/1"
        val notification = receive("url" to url, notification = RemoteMessage.Notification("Exam", "Tomorrow"))!!
        assertEquals("Exam", notification.title())
        val open = shadowOf(notification.contentIntent).savedIntent
        // The same intent loads the URL on a cold start and, through newIntent, in the running
        // activity.
        assertEquals(url, shadowOf(launch(open).get().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        controller.newIntent(open)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun messageWithoutBodyIsDroppedTitleFallsBackAndExternalUrlIsNotKept() {
        // A message with no body posts nothing. A title can come from data, a missing title falls
        // back to the app name, and an external URL is not copied into the content intent.
        assertNull(receive("title" to "Exam"))
        val fromData = receive("title" to "Exam", "body" to "Room 2", "url" to "https://x.example/")!!
        assertEquals("Exam", fromData.title())
        assertFalse(shadowOf(fromData.contentIntent).savedIntent.hasExtra("notification_url"))
        assertEquals(text(R.string.app_name), receive("body" to "Room 2")!!.title())
    }

}
