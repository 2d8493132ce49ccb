/*
 * Feeds URLs straight into the web view client the fragment installed and checks the outcome: a
 * started intent for social, mail and outside links, a toast when nothing can take the link, and
 * false for shop links that stay in the web view. Each app case runs once with the app installed
 * through the shadow package manager and once without, where a toast names the missing app.
 */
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

/** Links the page opens go through AppWebviewClient to the fragment's handlers. */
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

    /**
     * True means the client handled the URL itself instead of letting the web view load it.
     */
    private fun route(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)

    /**
     * Takes the next started intent off the queue, so a second call returns null when only one was
     * started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    private fun install(pkg: String, filter: IntentFilter = view("https"), versionCode: Int = 1) {
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; this.versionCode = versionCode })
        // startActivity resolves implicit intents only to activities with the default category, so
        // every filter gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        val component = ComponentName(pkg, "$pkg.Main")
        // IfNotPresent keeps a second install of one package from adding its activity twice.
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, filter)
    }

    private fun view(scheme: String) = IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme(scheme) }

    private fun shareFilter() = IntentFilter(Intent.ACTION_SEND, "text/plain")

    /** Routes [url] and returns the intent it started, with its action and package checked. */
    private fun routeTo(url: String, action: String, pkg: String? = null): Intent {
        assertTrue(route(url))
        val intent = started()
        assertEquals(action, intent.action)
        // A null pkg asserts the intent names no package and is left to intent resolution.
        assertEquals(pkg, intent.`package`)
        return intent
    }

    private fun assertToast(text: String, url: String) {
        // Used where no installed app matches: the route still returns true and nothing is
        // started.
        assertTrue(route(url))
        assertNull(started())
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun whatsappLinkSharesItsText() {
        install("com.whatsapp", shareFilter())
        val intent = routeTo("whatsapp://send?text=hello", Intent.ACTION_SEND, "com.whatsapp")
        // The text query parameter becomes the share's EXTRA_TEXT.
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun whatsappMissingShowsToast() = assertToast("Whatsapp not installed", "whatsapp://send?text=hello")

    @Test
    fun facebookLinkOpensTheAppByItsVersion() {
        val url = "https://www.facebook.com/shopfront/"
        install("com.facebook.katana", view("fb"), versionCode = 3002850)
        // At version code 3002850 the whole URL is wrapped in the facewebmodal form, and the fb
        // filter resolves it.
        assertEquals("fb://facewebmodal/f?href=$url", routeTo(url, Intent.ACTION_VIEW).dataString)

        // Reinstalling at one less switches to the page form built from the last path segment,
        // shopfront.
        install("com.facebook.katana", view("fb"), versionCode = 3002849)
        assertEquals("fb://page/shopfront", routeTo(url, Intent.ACTION_VIEW).dataString)
    }

    @Test
    fun facebookMissingShowsToast() = assertToast("Facebook not installed", "https://www.facebook.com/shopfront/")

    @Test
    fun instagramLinkOpensTheApp() {
        install("com.instagram.android")
        val url = "https://www.instagram.com/shopfront"
        // The link opens unchanged, pinned to the Instagram package.
        assertEquals(url, routeTo(url, Intent.ACTION_VIEW, "com.instagram.android").dataString)
    }

    @Test
    fun instagramMissingShowsToast() = assertToast("Instagram not installed", "https://www.instagram.com/shopfront")

    @Test
    fun twitterLinkOpensTheUserInTheApp() {
        install("com.twitter.android", view("twitter"))
        // The last path segment becomes user_id; the intent names no package, so the
        // twitter-scheme filter resolves it.
        assertEquals("twitter://user?user_id=shopfront",
            routeTo("https://twitter.com/shopfront", Intent.ACTION_VIEW).dataString)
    }

    @Test
    fun twitterMissingShowsToast() = assertToast("Twitter not installed", "https://twitter.com/shopfront")

    @Test
    fun mailtoOpensAChooserToSendTo() {
        // A package named android with a CHOOSER filter lets the chooser resolve under
        // checkActivities.
        install("android", IntentFilter(Intent.ACTION_CHOOSER))
        val chooser = routeTo("mailto:shop@example.com", Intent.ACTION_CHOOSER)
        // The chooser wraps a SENDTO carrying the same mailto URI.
        val intent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:shop@example.com", intent.dataString)
    }

    @Test
    fun pinterestLinkOpensTheApp() {
        install("com.pinterest")
        val url = "https://pinterest.com/pin/1"
        assertEquals(url, routeTo(url, Intent.ACTION_VIEW, "com.pinterest").dataString)
    }

    @Test
    fun pinterestMissingShowsToast() = assertToast("Pinterest not installed", "https://pinterest.com/pin/1")

    @Test
    fun linkedinLinkIsSharedToTheAppOnly() {
        install("com.linkedin.android", shareFilter())
        val url = "https://www.linkedin.com/shareArticle?url=x"
        assertEquals(url, routeTo(url, Intent.ACTION_SEND, "com.linkedin.android").getStringExtra(Intent.EXTRA_TEXT))
        // Only the share is started, with no second intent behind it.
        assertNull(started())
    }

    @Test
    fun linkedinMissingShowsToast() =
        assertToast("LinkedIn app not Insatlled", "https://www.linkedin.com/shareArticle?url=x")

    @Test
    fun otherLinksOpenInTheBrowser() {
        install("com.example.browser")
        for (url in listOf("https://plus.google.com/x", "https://other.example/")) {
            // Both URLs go out as a package-less VIEW with the URL unchanged, resolved by the
            // https filter.
            assertEquals(url, routeTo(url, Intent.ACTION_VIEW).dataString)
        }
    }

    /**
     * No installed app takes the market scheme, so the general fallback toast appears.
     */
    @Test
    fun linkNoAppOpensShowsToast() = assertToast("No app to open this link", "market://details?id=x")

    @Test
    fun shopLinksStayInTheWebView() {
        // False lets the web view load the shop link itself.
        assertFalse(route("https://shopfront.example/cart"))
        assertNull(started())
    }
}
