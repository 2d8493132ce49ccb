package com.jalteren.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.webkit.WebView
import com.jalteren.app.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 6: links the page opens go through AppWebviewClient to the fragment's handlers. */
@RunWith(RobolectricTestRunner::class)
class LinkRoutingTest {

    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.supportFragmentManager.findFragmentByTag("WebViewFragment")!!.view as WebView
        // An intent that no installed activity resolves throws ActivityNotFoundException, as on a device.
        shadowOf(activity.application).checkActivities(true)
    }

    private fun route(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)

    private fun started() = shadowOf(activity).nextStartedActivity

    private fun install(pkg: String, filter: IntentFilter = view("https"), versionCode: Int = 1) {
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; this.versionCode = versionCode })
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, filter)
    }

    private fun view(scheme: String) = IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme(scheme) }

    private fun shareFilter() = IntentFilter(Intent.ACTION_SEND, "text/plain")

    private fun assertToast(text: String, url: String) {
        assertTrue(route(url))
        assertNull(started())
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun whatsappLinkSharesItsText() {
        install("com.whatsapp", shareFilter())
        assertTrue(route("whatsapp://send?text=hello"))
        val intent = started()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun whatsappMissingShowsToast() = assertToast("Whatsapp not installed", "whatsapp://send?text=hello")

    @Test
    fun facebookLinkOpensTheAppByItsVersion() {
        val url = "https://www.facebook.com/shopfront/"
        install("com.facebook.katana", view("fb"), versionCode = 3002850)
        assertTrue(route(url))
        assertEquals("fb://facewebmodal/f?href=$url", started().dataString)

        install("com.facebook.katana", view("fb"), versionCode = 3002849)
        assertTrue(route(url))
        assertEquals("fb://page/shopfront", started().dataString)
    }

    @Test
    fun facebookMissingShowsToast() = assertToast("Facebook not installed", "https://www.facebook.com/shopfront/")

    @Test
    fun instagramLinkOpensTheApp() {
        install("com.instagram.android")
        assertTrue(route("https://www.instagram.com/shopfront"))
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.instagram.android", intent.`package`)
        assertEquals("https://www.instagram.com/shopfront", intent.dataString)
    }

    @Test
    fun instagramMissingShowsToast() = assertToast("Instagram not installed", "https://www.instagram.com/shopfront")

    @Test
    fun twitterLinkOpensTheUserInTheApp() {
        install("com.twitter.android", view("twitter"))
        assertTrue(route("https://twitter.com/shopfront"))
        assertEquals("twitter://user?user_id=shopfront", started().dataString)
    }

    @Test
    fun twitterMissingShowsToast() = assertToast("Twitter not installed", "https://twitter.com/shopfront")

    @Test
    fun mailtoOpensAChooserToSendTo() {
        install("android", IntentFilter(Intent.ACTION_CHOOSER))
        assertTrue(route("mailto:shop@example.com"))
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val intent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:shop@example.com", intent.dataString)
    }

    @Test
    fun pinterestLinkOpensTheApp() {
        install("com.pinterest")
        assertTrue(route("https://pinterest.com/pin/1"))
        val intent = started()
        assertEquals("com.pinterest", intent.`package`)
        assertEquals("https://pinterest.com/pin/1", intent.dataString)
    }

    @Test
    fun pinterestMissingShowsToast() = assertToast("Pinterest not installed", "https://pinterest.com/pin/1")

    @Test
    fun linkedinLinkIsSharedToTheAppOnly() {
        install("com.linkedin.android", shareFilter())
        assertTrue(route("https://www.linkedin.com/shareArticle?url=x"))
        val intent = started()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.linkedin.android", intent.`package`)
        assertEquals("https://www.linkedin.com/shareArticle?url=x", intent.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(started())
    }

    @Test
    fun linkedinMissingShowsToast() =
        assertToast("LinkedIn app not Insatlled", "https://www.linkedin.com/shareArticle?url=x")

    @Test
    fun otherLinksOpenInTheBrowser() {
        install("com.example.browser")
        for (url in listOf("https://plus.google.com/x", "https://other.example/")) {
            assertTrue(route(url))
            val intent = started()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun shopLinksStayInTheWebView() {
        assertFalse(route("https://shopfront.example/cart"))
        assertNull(started())
    }
}
