package com.enterprise.aipa

import android.app.Activity
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class GameWebControllerTest {
    private val site = "https://www.appsite.example/"
    private val chrome = "Chrome/131.0.6778.135 Mobile Safari/537.36"
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var activity: GameWebController
    private val wv get() = activity.findViewById<WebView>(R.id.wvContent)

    @Before
    fun launch() {
        // A device's WebView agent names Chrome; Robolectric's has none.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 $chrome")
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controller = Robolectric.buildActivity(launcher, intent).setup()
        activity = controller.get() as GameWebController
    }

    @Test
    fun startShowsTheSite() {
        val s = wv.settings
        println("${activity.title} loads ${shadowOf(wv).lastLoadedUrl} as ${s.userAgentString}")
        assertEquals(site, shadowOf(wv).lastLoadedUrl)
        assertEquals("Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}) appsite;com $chrome", s.userAgentString)
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.databaseEnabled && s.allowFileAccess && s.allowContentAccess)
        assertTrue(s.supportZoom() && s.builtInZoomControls && !s.displayZoomControls && s.supportMultipleWindows() && s.useWideViewPort)
        assertEquals("UTF-8", s.defaultTextEncodingName)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.mixedContentMode)
    }
}
