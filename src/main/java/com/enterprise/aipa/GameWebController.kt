/*
 * Runs one WebView full screen, loads a fixed start page in it and connects web features to
 * Android: pop-up windows open in a custom tab, JavaScript alert and confirm calls become dialogs,
 * fullscreen video replaces the content view, and file inputs open an image picker. A file request
 * is held in the shared pendingFilePathCallback until one of three steps answers it: the
 * permission result, the picker result, or a later request that replaces it. Each answer clears
 * the field, so each callback gets one value. Links that end in .apk are handed to
 * ClientAppDownloadAsync. On the first back press with no history left, the activity does not
 * close and instead waits up to two seconds for a second press.
 */
package com.enterprise.aipa

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.game_web_controller.*

class GameWebController : AppCompatActivity() {

    // Start page for the first load in onCreate; onPageStarted then updates it to each page that
    // starts loading.
    private var url:String = "https://www.appsite.example/"
    private var retry:Int = 0
    // Set by the first back press with no history left and cleared two seconds later, so only a
    // second press inside that time closes the activity.
    private var isBackPressed:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.game_web_controller)
        // Lets the sensor and user settings choose the orientation while the page is shown;
        // onDestroy sets portrait again.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        initWebView()
        wvContent.loadUrl(url)
        // Remote debugging of web content is on only when the app is built with the debuggable
        // flag.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's history and page state so that onRestoreInstanceState can rebuild it
        // after the activity is recreated.
        wvContent.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        wvContent.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        wvContent?.onResume()
    }

    override fun onPause() {
        super.onPause()
        wvContent?.onPause()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clears the cache and turns off the app cache before destroy, because the WebView cannot
        // be used after destroy is called.
        wvContent?.let {
            it.clearCache(true)
            it.settings.setAppCacheEnabled(false)
            it.destroy()
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // Shared by requestPermissions, startActivityForResult and both result callbacks, so those
    // callbacks know a result belongs to the file chooser.
    private val fileChooserRequestCode:Int = 1
    private fun initWebView() {
        // Before Lollipop there is no third-party cookie switch, so only the global setting
        // applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptCookie(true);
        } else {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wvContent, true);
        }
        wvContent.settings.apply {
            javaScriptEnabled = true
            defaultTextEncodingName = "UTF-8"
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = false
            safeBrowsingEnabled = false
            //defaultUserAgent
            val originalUA = WebSettings.getDefaultUserAgent(this@GameWebController)
            // Keeps the part of the default agent that starts at the Chrome token and puts a fixed
            // Android prefix with the appsite marker in front of it, so the site can detect this
            // app.
            userAgentString = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}) appsite;com ${originalUA.substring(originalUA.indexOf("Chrome"))}"
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // The form data, history and cache are cleared each time the view is set up, so every
        // launch starts fresh from the start page.
        wvContent.apply {
            //clear the WebView`s cache
            clearFormData()
            clearHistory()
            clearCache(true)
            settings.setAppCacheEnabled(true)

            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS

            //To enable DOM Storage, do the following:
            settings.databaseEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true

            // Hardware layers are used from KitKat on; older versions fall back to software
            // rendering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
        }
        wvContent.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    error: SslError
            ) {
                // Do not load pages whose certificate is invalid
                handler.cancel()
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                this@GameWebController.url = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                // A page URL that ends in .apk starts a DownloadManager download under the fixed
                // name App, so the saved file is always App.apk.
                if(url.endsWith(".apk")){
                    Toast.makeText(this@GameWebController,"下载中",Toast.LENGTH_LONG).show()
                    ClientAppDownloadAsync().downloadAppData(this@GameWebController,"App", url)
                }
                super.onPageFinished(view, url)
            }
        }
        wvContent.webChromeClient = ChromeClient()
    }

    // Inner class so it can reach the activity's views, its context and the shared file callback.
    inner class ChromeClient: WebChromeClient() {

        /**
         * The fullscreen video view that is shown now; null means the normal layout is shown.
         */
        private var customView: View? = null
        /**
         * Called in onHideCustomView so the WebView knows the fullscreen view was closed.
         */
        private var customViewCallback: CustomViewCallback? = null
        private var flCustom: FrameLayout? = null
        /**
         * The same match-parent parameters are used for the black frame and for the video view
         * placed in it.
         */
        private var params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        )
        private var alertDialog: AlertDialog? = null


        /**
         * Gives WebView a temporary WebView as the pop-up window; the first real URL it starts is
         * stopped, opened outside the app, and the temporary view is destroyed. Returning true
         * tells WebView that the window was created.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val tempWebView = WebView(this@GameWebController)
            tempWebView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    view.stopLoading()
                    // Pop-ups often start with about:blank first, so that load is ignored and the
                    // view waits for the real target.
                    if (url == "about:blank")
                        return
                    try {
                        val customTabIntent = CustomTabsIntent.Builder()
                                .setShowTitle(false)
                                .setToolbarColor(ContextCompat.getColor(this@GameWebController, R.color.actionbar_bg))
                                .build()
                        // The custom tab is tied to the Chrome package only when the Constants
                        // check passes; otherwise the system picks a browser.
                        if (Constants.isChromeInstalled(this@GameWebController))
                            customTabIntent.intent.setPackage("com.android.chrome")
                        customTabIntent.launchUrl(this@GameWebController, Uri.parse(url))
                    } catch (e: Exception) {
                        // If the custom tab cannot be started, a plain ACTION_VIEW intent lets any
                        // app that handles the URL open it.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    view.destroy()
                }
            }
            // The message WebView sends holds a transport; the pop-up is only connected once its
            // webView is set and the message is delivered.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = tempWebView
            resultMsg.sendToTarget()
            view.stopLoading()
            return true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // The progress bar stays visible until loading reaches 100 and then disappears.
            pbLoading.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            pbLoading.progress = newProgress
        }
        // Fullscreen Video support.
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one fullscreen view is allowed, so a second request is closed at once through
            // its own callback.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }

            // Hides the normal content and puts the video, in a black full-size frame, in its
            // place as the activity's content.
            rlContent.visibility = View.GONE
            flCustom = FrameLayout(this@GameWebController)
            flCustom!!.setLayoutParams(params)
            flCustom!!.setBackgroundResource(android.R.color.black)
            view.setLayoutParams(params)
            flCustom!!.addView(view)
            customView = view
            customViewCallback = callback
            flCustom!!.visibility = View.VISIBLE
            setContentView(flCustom)
        }

        // Open Alert.
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            showAlert(message, result)
            return true
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            showConfirmAlert(message, result)
            return true
        }
        // Hide a custom view.
        override fun onHideCustomView() {
            // Does nothing when no fullscreen view is open, so repeated hide calls are harmless.
            if (customView == null) return
            customView!!.visibility = View.GONE
            flCustom!!.removeView(customView)
            customView = null
            flCustom!!.visibility = View.GONE
            customViewCallback!!.onCustomViewHidden()
            rlContent.visibility = View.VISIBLE
            setContentView(rlContent)
        }

        override fun onReceivedTitle(view: WebView, title: String) {
        }

        /**
         * Stores the dialog in alertDialog so the newest one can be reached; each call builds a
         * new dialog.
         */
        private fun showAlert(message: String, result: JsResult) {
            val builder = AlertDialog.Builder(this@GameWebController, R.style.MyAlertDialogStyle)
                    .setTitle(this@GameWebController.title)
                    .setMessage(message)
                    .setPositiveButton("确定") { di, which -> result.confirm() }
                    .setCancelable(false)
            alertDialog = builder.create()
            alertDialog!!.show()
        }

        /**
         * Confirm sends true back to the page through result.confirm and cancel sends false
         * through result.cancel; neither can be skipped because back cannot dismiss the dialog.
         */
        private fun showConfirmAlert(message: String, result: JsResult) {
            val builder = AlertDialog.Builder(this@GameWebController, R.style.MyAlertDialogStyle)
                    .setTitle(this@GameWebController.title)
                    .setMessage(message)
                    .setPositiveButton("确定") { di, i -> result.confirm() }
                    .setNegativeButton("取消") { di, i -> result.cancel() }
                    .setCancelable(false)
            alertDialog = builder.create()
            alertDialog!!.show()
        }

        override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
        ): Boolean {
            // An earlier unanswered request gets null first, so no earlier request is left
            // unanswered when the field is replaced.
            if (pendingFilePathCallback != null) {
                pendingFilePathCallback?.onReceiveValue(null)
            }
            pendingFilePathCallback = filePathCallback
            try {
                // Without the read permission, the picker waits until onRequestPermissionsResult;
                // if the permission is granted, it opens now.
                if (ActivityCompat.checkSelfPermission(
                                this@GameWebController,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        ) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
                    var permission =
                            arrayOf(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ActivityCompat.requestPermissions(
                            this@GameWebController, permission, fileChooserRequestCode
                    )
                } else {
                    imgChooser()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Returning true tells WebView that the callback will be answered later by the
            // permission or picker result.
            return true
        }
    }

    // Opens the gallery picker for images only; its result arrives in onActivityResult with
    // fileChooserRequestCode.
    private fun imgChooser(){ //图片
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(Intent.createChooser(intent,"请选择"), fileChooserRequestCode) //跳转action
    }

    override fun onRequestPermissionsResult( //内存卡读取权限结果
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == fileChooserRequestCode
        ) {
            // Only the first result, for the read permission, is checked; a denial or an empty
            // result, as when the request is interrupted, answers the page with null.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                pendingFilePathCallback?.onReceiveValue(null)
                pendingFilePathCallback = null
                return
            }
            imgChooser()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any result that is not OK, whatever its request code, answers a pending file request
        // with null, so a cancelled picker still releases the page's file input.
        if(resultCode== Activity.RESULT_OK){
            if(requestCode== fileChooserRequestCode){
                if(pendingFilePathCallback==null){
                    return
                }
                // parseResult turns the picked item in the intent into the Uri array that the page
                // expects.
                pendingFilePathCallback!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                pendingFilePathCallback = null
            }
        }else{
            if (pendingFilePathCallback != null) {
                pendingFilePathCallback!!.onReceiveValue(null);
            }
            pendingFilePathCallback = null;
        }
    }
    // Kept in the companion object, so it is shared by all instances of this activity and is not
    // tied to one WebView.
    companion object{
        @JvmStatic
        var pendingFilePathCallback: ValueCallback<Array<Uri>>? = null
    }

    // Goes back in web history while there is history, and otherwise closes the activity only
    // after two presses within 2000 ms.
    override fun onBackPressed() {
        wvContent!!.run {
            if (canGoBack())
                goBack()
            else {
                if (isBackPressed) {
                    finish()
                } else {
                    isBackPressed = true
                    Toast.makeText(this@GameWebController, "请再次点击返回退出", Toast.LENGTH_SHORT).show()
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            isBackPressed = false
                        }
                    }, 2000)
                }
            }
        }
    }


}
