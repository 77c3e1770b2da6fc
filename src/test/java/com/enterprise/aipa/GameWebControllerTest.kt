/*
 * Robolectric tests that launch the app's launcher activity, cast it to GameWebController, and
 * drive its WebView by calling the web view and chrome clients the activity installed, read back
 * through ShadowWebView. Each test starts from launch, which sets a device-like default user agent
 * before the activity is built, so the agent assertions have a browser token to carry over.
 * Helpers wrap multi-step interactions: openWindow fakes a popup request, answer shows and clicks
 * a JavaScript dialog, and choose and picker drive the file chooser. Two shadows registered in
 * @Config replace platform statics, and their results live in companion state that persists across
 * tests.
 */
package com.enterprise.aipa

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebSettings
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.TimeUnit

/**
 * Both nested shadows must be listed here for Robolectric to route the WebView and
 * FileChooserParams static calls to them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GameWebControllerTest.DeviceFileChooserParams::class, GameWebControllerTest.DebuggableWebView::class])
class GameWebControllerTest {
    /** Stands in for the device WebView's parsing of a picked file, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class DeviceFileChooserParams {
        companion object {
            @JvmStatic @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
        }
    }

    /** Records whether the app lets a debugger inspect its web contents. */
    @Implements(WebView::class) @Suppress("ACCIDENTAL_OVERRIDE")
    class DebuggableWebView : ShadowWebView() {
        companion object {
            /**
             * Stays null until the activity calls setWebContentsDebuggingEnabled, and being static
             * it keeps a value set by an earlier test.
             */
            var debugging: Boolean? = null
            @JvmStatic @Implementation
            fun setWebContentsDebuggingEnabled(enabled: Boolean) { debugging = enabled }
        }
    }

    /**
     * Expected start URL; several tests build page URLs by appending a path to it.
     */
    private val site = "https://www.appsite.example/"
    /**
     * Browser token that launch puts in the default agent and that startShowsTheSite expects to
     * survive into the app's own agent.
     */
    private val chrome = "Chrome/131.0.6778.135 Mobile Safari/537.36"
    /**
     * Kept so tests can recreate, pause, stop and destroy the activity; typed as out Activity
     * because the class comes from the launch intent at runtime.
     */
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var activity: GameWebController
    /**
     * These are getters rather than cached values, since recreation replaces the activity and with
     * it the WebView and its clients.
     */
    private val wv get() = activity.findViewById<WebView>(R.id.wvContent)
    private val client get() = shadowOf(wv).webViewClient
    private val chromeClient get() = shadowOf(wv).webChromeClient

    @Before
    fun launch() {
        // A device's WebView agent names Chrome; Robolectric's has none.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 $chrome")
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Builds whichever activity the manifest declares as launcher, so a launcher other than
        // GameWebController fails at the cast below.
        val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup runs create, start, postCreate, resume and visible, which
        // webViewPausesResumesAndIsDestroyed relies on for its resume check.
        controller = Robolectric.buildActivity(launcher, intent).setup()
        activity = controller.get() as GameWebController
    }

    @Test
    fun startShowsTheSite() {
        val s = wv.settings
        // Only prints to the test log; no assertion depends on it.
        println("${activity.title} loads ${shadowOf(wv).lastLoadedUrl} as ${s.userAgentString}")
        assertEquals(site, shadowOf(wv).lastLoadedUrl)
        // The expected agent replaces the default prefix with one carrying the running SDK's
        // release and the appsite;com tag, keeping only the trailing browser tokens from the
        // default.
        assertEquals("Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}) appsite;com $chrome", s.userAgentString)
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.databaseEnabled && s.allowFileAccess && s.allowContentAccess)
        assertTrue(s.supportZoom() && s.builtInZoomControls && !s.displayZoomControls && s.supportMultipleWindows() && s.useWideViewPort)
        assertEquals("UTF-8", s.defaultTextEncodingName)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.mixedContentMode)
        // Must be false rather than null, so the activity has to switch debugging off explicitly.
        assertEquals(false, DebuggableWebView.debugging)
    }

    @Test
    fun progressShowsWhileLoading() {
        val pb = activity.findViewById<ProgressBar>(R.id.pbLoading)
        // At 40 the bar must be visible and show that value; reaching 100 must hide it.
        chromeClient.onProgressChanged(wv, 40)
        assertEquals(View.VISIBLE, pb.visibility)
        assertEquals(40, pb.progress)
        chromeClient.onProgressChanged(wv, 100)
        assertEquals(View.GONE, pb.visibility)
    }

    @Test
    fun pageIsKeptAcrossRecreation() {
        val page = site + "game"
        client.onPageStarted(wv, page, null)
        // The page must be recorded in the private url field, read by reflection since it has no
        // accessor; renaming the field breaks this test.
        assertEquals(page, GameWebController::class.java.getDeclaredField("url").apply { isAccessible = true }.get(activity))
        shadowOf(wv).pushEntryToHistory(page)
        // Recreation builds a new WebView, so its url equals the page only if the activity kept
        // the page and loads it again.
        controller.recreate()
        // The old reference would still point at the destroyed activity.
        activity = controller.get() as GameWebController
        assertEquals(page, wv.url)
    }

    @Test
    fun apkPageDownloadsTheAppAndOtherPagesDoNot() {
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        client.onPageFinished(wv, site + "news")
        // A finished page without the apk path must queue no download.
        assertEquals(0, downloads.requestCount)
        client.onPageFinished(wv, site + "app.apk")
        assertEquals("下载中", ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
        // Every request field is checked: the download must be titled, typed as an Android
        // package, notify on completion and land under Download as App.apk.
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(site + "app.apk", request.uri.toString())
        assertEquals("App下载", request.title)
        assertEquals("下载中", request.description)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertTrue(request.destination.path!!.endsWith("/Download/App.apk"))
    }

    @Test
    fun badCertificateCancelsTheLoad() {
        // SslErrorHandler has no public constructor, hence Shadow.newInstanceOf; the error carries
        // no certificate, and the client must cancel rather than proceed.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(wv, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, site))
        assertTrue(shadowOf(handler).wasCancelCalled())
    }

    /**
     * Imitates a page asking for a popup: the message carries a WebViewTransport for the client to
     * fill with a new WebView, then a page start in that WebView should make the activity launch
     * an external view; returns null when nothing was started.
     */
    private fun openWindow(url: String): Intent? {
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = wv.WebViewTransport()
        // The flags mean not a dialog and triggered by a user gesture; true tells the WebView the
        // window was created.
        assertTrue(chromeClient.onCreateWindow(wv, false, true, message))
        val window = (message.obj as WebView.WebViewTransport).webView
        // The popup's own client, not the main one, must react to its first URL.
        shadowOf(window).webViewClient.onPageStarted(window, url, null)
        // nextStartedActivity consumes the intent, so each call sees only its own launch.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun newWindowOpensInCustomTabButAboutBlankOpensNothing() {
        val tab = openWindow("https://partner.example/")!!
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://partner.example/", tab.dataString)
        // With no com.android.chrome package installed, the intent must not target any package.
        assertNull(tab.`package`)
        assertEquals(activity.getColor(R.color.actionbar_bg), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
        // Reading with -1 as the default proves the title visibility extra was set to 0 rather
        // than missing.
        assertEquals(0, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", -1))
        // about:blank must start no activity.
        assertNull(openWindow("about:blank"))
    }

    @Test
    fun newWindowUsesChromeWhenInstalledAndFallsBackToAPlainView() {
        // The package manager now reports com.android.chrome, which must become the intent's
        // target package.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })
        assertEquals("com.android.chrome", openWindow("https://partner.example/")!!.`package`)
        // checkActivities makes starting an unresolvable intent fail; only the plain view intent
        // is made resolvable, so the activity must fall back to it.
        shadowOf(activity.application).checkActivities(true)
        val plain = Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example/"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(plain, ResolveInfo())
        val opened = openWindow("https://partner.example/")!!
        // filterEquals compares action, data, package and the like but not extras, so the absence
        // of extras is checked separately.
        assertTrue(opened.filterEquals(plain) && opened.extras == null)
    }

    @Test
    fun fullScreenVideoShowsOnceAndHides() {
        val chromeClient = chromeClient
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The layout root before full screen; it must be hidden, then restored at index 0.
        val page = content.getChildAt(0)
        val video = View(activity)
        var hidden = 0
        // The lambda counts onCustomViewHidden calls; exactly one is expected after hiding.
        chromeClient.onShowCustomView(video) { hidden++ }
        // The video must sit in a frame that becomes the first content child with a black
        // background.
        val frame = video.parent as ViewGroup
        assertEquals(View.GONE, page.visibility)
        assertSame(frame, content.getChildAt(0))
        assertEquals(Color.BLACK, (frame.background as ColorDrawable).color)
        var refused = false
        // A second show while one is active must be refused by calling its callback immediately.
        chromeClient.onShowCustomView(View(activity)) { refused = true }
        assertTrue(refused)
        chromeClient.onHideCustomView()
        assertEquals(1, hidden)
        // Hiding must detach the video and restore the page view, visible, at index 0.
        assertNull(video.parent)
        assertEquals(View.VISIBLE, page.visibility)
        assertSame(page, content.getChildAt(0))
    }

    /**
     * Written by the JsResult callback in answer and reset there before each dialog.
     */
    private var confirmed = false

    /**
     * Shows a JavaScript dialog through show, checks it carries the activity title and the message
     * and cannot be cancelled, then clicks the given button and returns the result for further
     * checks.
     */
    private fun answer(show: (JsResult) -> Boolean, button: Int, label: String): JsResult {
        confirmed = false
        // The receiver sees result true only after confirm; cancel leaves confirmed false.
        val result = JsResult { confirmed = it.result }
        assertTrue(show(result))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.title, shadowOf(dialog).title)
        assertEquals("hello", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(label, dialog.getButton(button).text)
        dialog.getButton(button).performClick()
        // Runs work posted by the click so the result is settled before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun jsAlertIsConfirmed() {
        answer({ chromeClient.onJsAlert(wv, site, "hello", it) }, AlertDialog.BUTTON_POSITIVE, "确定")
        assertTrue(confirmed)
    }

    @Test
    fun jsConfirmConfirmsOrCancels() {
        val confirm = { r: JsResult -> chromeClient.onJsConfirm(wv, site, "hello", r) }
        // The positive button must confirm without cancelling; the negative one must cancel.
        assertFalse(shadowOf(answer(confirm, AlertDialog.BUTTON_POSITIVE, "确定")).wasCancelled())
        assertTrue(confirmed)
        assertTrue(shadowOf(answer(confirm, AlertDialog.BUTTON_NEGATIVE, "取消")).wasCancelled())
    }

    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * Opens a file chooser and returns a list collecting every value passed to the upload
     * callback, so a null for a refused, cancelled or superseded request appears as an element.
     */
    private fun choose() = mutableListOf<Array<Uri>?>().also { got -> assertTrue(chromeClient.onShowFileChooser(wv, { got += it }, params)) }

    private fun picker(): Intent {
        // Takes the intent started for a result and checks it is a titled chooser wrapping an
        // image request.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("请选择", chooser.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        return chooser
    }

    @Test
    fun fileUploadAsksForStorageThenReturnsThePick() {
        val chosen = choose()
        val asked = shadowOf(activity).lastRequestedPermission
        // assertArrayEquals compares element by element, so both permissions must be requested in
        // this order.
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val picked = Uri.parse("content://media/external/images/media/7")
        // The picked content URI must reach the callback exactly once, as a one-element array.
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen.single())
    }

    @Test
    fun fileUploadRefusedCancelledOrReplaced() {
        val first = choose()
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // After denial the last intent started for a result must not be a chooser, and the
        // callback must already have received null.
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(listOf(null), first)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val second = choose()
        // A new request while one is pending must release the earlier callback with null.
        val third = choose()
        assertEquals(listOf(null), second)
        // Cancelling with no data makes parseResult return null, which must reach the newest
        // callback.
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), third)
    }

    /**
     * Dispatches both the down and the up back event, as a real key press would.
     */
    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backGoesBackThenAsksTwiceWithinTwoSeconds() {
        // While the WebView has history, back must navigate within it instead of prompting.
        shadowOf(wv).setCanGoBack(true)
        pressBack()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        shadowOf(wv).setCanGoBack(false)
        pressBack()
        assertEquals("请再次点击返回退出", ShadowToast.getTextOfLatestToast())
        // Advancing 2 seconds expires the first press, so the next press only prompts again and
        // the one after it finishes the activity.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        pressBack()
        assertFalse(activity.isFinishing)
        pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewPausesResumesAndIsDestroyed() {
        val web = shadowOf(wv)
        // setup already resumed the activity, which must have resumed the WebView.
        assertTrue(web.wasOnResumeCalled())
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        // Destroying the activity must destroy the WebView.
        controller.stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }
}
