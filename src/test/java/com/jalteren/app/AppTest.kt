/*
 * Starts MainActivity under Robolectric, with or without a VIEW intent, and checks the fragments
 * and the web view's shadow before and after the splash time. The main looper is paused, so
 * delayed work runs only when a test idles it. The web fragment and its WebView exist from launch,
 * so tests that need no splash removal read the web view at once.
 */
package com.jalteren.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.jalteren.app.view.MainActivity
import com.jalteren.app.view.WebviewFragment
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The app, started the way the manifest joins it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * A null url gives a null intent, as when started from the launcher; setup drives the activity
     * through to resumed and visible.
     */
    private fun launch(url: String? = null) = Robolectric.buildActivity(
        MainActivity::class.java, url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
    ).setup()

    /**
     * Runs every main-looper task due in the next 3500 ms of simulated time.
     */
    private fun afterSplash() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))

    /**
     * Fails with NullPointerException when no fragment has the tag; the fragment's root view is
     * cast straight to WebView.
     */
    private fun webView(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag("WebViewFragment")!!.view as WebView

    @Test
    fun startSetsUpPushNotifications() {
        // Robolectric creates the manifest's application before each test, so its OneSignal set-up
        // has already run.
        assertTrue(RuntimeEnvironment.getApplication() is ApplicationClass)
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, OneSignal.currentInFocusDisplayOption())
    }

    @Test
    fun launchShowsSplashThenTheShop() {
        val activity = launch().get()
        val fm = activity.supportFragmentManager
        assertTrue(fm.findFragmentByTag("SplashFragment")!!.isVisible)

        afterSplash()
        // The splash is removed, not just hidden, so the tag lookup returns null.
        assertNull(fm.findFragmentByTag("SplashFragment"))
        val webFragment = fm.findFragmentByTag("WebViewFragment")
        assertTrue(webFragment is WebviewFragment && webFragment.isVisible)
        val web = webView(activity)
        assertEquals("https://shopfront.example", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertTrue(shadowOf(web).wasClearCacheCalled())
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"))
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun deepLinkLoadsOnlyShopUrls() {
        // An https shop URL loads as given; the http one falls back to the home URL, so the scheme
        // takes part in the check.
        assertEquals("https://shopfront.example/item/1",
            shadowOf(webView(launch("https://shopfront.example/item/1").get())).lastLoadedUrl)
        assertEquals("https://shopfront.example",
            shadowOf(webView(launch("http://shopfront.example/x").get())).lastLoadedUrl)
    }

    @Test
    fun newIntentLoadsItsUrl() {
        val controller = launch()
        afterSplash()
        // Delivered to the running activity, which must load the URL in its existing web view.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://shopfront.example/cart")))
        assertEquals("https://shopfront.example/cart", shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun backKeyGoesBackInThePageHistory() {
        val web = webView(launch().get())
        // Robolectric's WebView provider drops key events, so the key goes to the listener the fragment set.
        val onKey = ReflectionHelpers.getField<View.OnKeyListener>(
            ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        shadowOf(web).pushEntryToHistory("https://shopfront.example")
        // With one history entry there is nothing to go back to, so the listener returns false and
        // leaves back to the system.
        assertFalse(onKey.onKey(web, KeyEvent.KEYCODE_BACK, back))

        shadowOf(web).pushEntryToHistory("https://shopfront.example/item/1")
        shadowOf(web).pushEntryToHistory("https://shopfront.example/item/2")
        // Three entries make going back possible, so the down event is consumed.
        assertTrue(onKey.onKey(web, KeyEvent.KEYCODE_BACK, back))
        // One press also sends a key up, and still goes back one page only.
        onKey.onKey(web, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun splashLeavesWhenTheAppComesBackAfterItsTime() {
        val controller = launch()
        controller.pause().stop()
        // The splash time runs out while the activity is stopped; after restart and resume the
        // splash must be gone all the same.
        afterSplash()
        controller.restart().resume()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("SplashFragment"))
    }

    @Test
    fun shopPageLoadedShowsTheWebViewAgain() {
        val activity = launch().get()
        afterSplash()
        val fragment = activity.supportFragmentManager.findFragmentByTag("WebViewFragment")!!
        // Hides the web fragment so the test can see which finished pages show it again.
        activity.supportFragmentManager.beginTransaction().hide(fragment).commitNow()
        val web = webView(activity)
        shadowOf(web).webViewClient.onPageFinished(web, "https://shopfront.example/")
        // idle runs whatever onPageFinished posted; a page on the shop host leaves the fragment
        // hidden, while one on another host shows it.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment.isHidden)

        shadowOf(web).webViewClient.onPageFinished(web, "https://shop.example/")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment.isVisible)
    }

    @Test
    fun pageSavesCredentials() {
        // The bridge is called as page JavaScript would call it, then its writes are read back
        // from the activity's private preferences file named credentials.
        val activity = launch().get()
        (shadowOf(webView(activity)).getJavascriptInterface("Android") as JavaScriptInterface)
            .saveCredentials("ann", "secret")
        val prefs = activity.getSharedPreferences("credentials", Context.MODE_PRIVATE)
        assertEquals("ann", prefs.getString("username", null))
        assertEquals("secret", prefs.getString("password", null))
    }
}
