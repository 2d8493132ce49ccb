/*
 * Shows the site in a WebView and acts on the requests AppWebviewClient forwards to it. Each
 * handler builds an intent for an outside app, email or the browser, and shows a short toast when
 * no app can take it. The home URL loads when the view is built; any URL passed in arguments or by
 * MainActivity then loads over it if isAppUrl accepts it. Finished pages are reported to the
 * AppViewModel shared with the activity, and the page can call saveCredentials through the
 * "Android" object.
 */
package com.jalteren.app.view

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.jalteren.app.JavaScriptInterface
import com.jalteren.app.R
import com.jalteren.app.viewmodel.AppViewModel

class WebviewFragment : Fragment(),JavaScriptInterface {


    /**
     * Loaded on every view creation. Its host is also the base host that isAppUrl accepts over
     * https, along with that host's subdomains.
     */
    private val homeUrl = "https://shopfront.example"
    private  var mChromeClient: AppWebChromeClient? = null
    private lateinit var  webView: WebView
    private var viewModel : AppViewModel? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view  = inflater.inflate(R.layout.fragment_webview, container, false)
         webView = view.findViewById<View>(R.id.web_view) as WebView

        // This loads homeUrl first, so an argument URL below replaces it.
        setWebViewProperties(webView);

        // Scoped to the activity, so this is the same AppViewModel that MainActivity observes.
        viewModel = ViewModelProviders.of(activity!!).get(AppViewModel::class.java)

        // MainActivity sets this URL when the app was opened by a link. A URL that fails isAppUrl
        // is ignored and the home page stays.
        if(arguments!=null){
            val url = arguments?.getString("url")
            if(url!=null){
                loadUrl(url)
            }
        }

        // if current webview is showing and user presses back key
        webView.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return@OnKeyListener true
                }
            }
            // With no web history left, the key is not consumed and the activity handles back.
            false
        })
        return  view
    }



    /**
     * The intent is pinned to the WhatsApp package, so if WhatsApp is absent startActivity throws
     * ActivityNotFoundException, which is shown as a toast.
     */
    override fun shareInWhatsApp(text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.setPackage("com.whatsapp")
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)

        try {

            activity?.startActivity(sendIntent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "Whatsapp not installed", Toast.LENGTH_SHORT).show()
        }
    }

    override fun openFb(fbUrl: String, fbPageId: String) {

        val fbintent = Intent(Intent.ACTION_VIEW)

        // Null means the Facebook app is not installed. Otherwise the form of the link depends on
        // the app's version.
        val facebookPageURL = getFacebookPageURL(activity!!, fbUrl,
            fbPageId)
        if (facebookPageURL == null){
            Toast.makeText(activity, "Facebook not installed", Toast.LENGTH_SHORT).show()

        }else{
            fbintent.setData(Uri.parse(facebookPageURL))
            startActivity(fbintent)
        }


    }

    override fun openInstagram(url: String) {

        val uri = Uri.parse(url)
        val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        instagramIntent.setPackage("com.instagram.android")
        try {

            startActivity(instagramIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Instagram not installed", Toast.LENGTH_SHORT).show()
        }



    }

    override fun openTwitter(id: String) {

        try {
            // Throws NameNotFoundException when the Twitter app is missing, and the catch below
            // turns that into a toast before any intent is built.
            activity?.getPackageManager()?.getPackageInfo("com.twitter.android", 0)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + id))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(intent)

        } catch (e: Exception) {
            Toast.makeText(activity, "Twitter not installed", Toast.LENGTH_SHORT).show()
        }


    }

    override fun openEmail(mailTo: String) {

        try {
            // SENDTO with the page's full mailto: URL lets mail apps fill in the address; the
            // chooser lists those apps.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse(mailTo)
            startActivity(Intent.createChooser(intent, "Send feedback"))

        } catch (e: Exception) {
            Toast.makeText(activity, "No email app installed", Toast.LENGTH_SHORT).show()
        }


    }

    override fun openPinterest(url: String) {

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            intent.setPackage("com.pinterest")
            startActivity(intent)
        }catch (e:ActivityNotFoundException){
            Toast.makeText(activity, "Pinterest not installed", Toast.LENGTH_SHORT).show()

        }
    }

    override fun shareInLinkedIn(text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        val pm = activity?.getPackageManager()

        // Lists the apps that accept plain-text shares and pins the intent to the first whose
        // package starts with "com.linkedin", ignoring case. The text shared is the LinkedIn URL
        // that AppWebviewClient passed in.
        val activityList = pm?.queryIntentActivities(sendIntent, 0)
        var hasLinkedIn = false
        if (activityList != null) {
            for (app in activityList) {
                if (app.activityInfo.packageName.toLowerCase().startsWith("com.linkedin")) {
                    sendIntent.setPackage(app.activityInfo.packageName)
                    hasLinkedIn = true
                    break
                }
            }
        }
        if(hasLinkedIn){

            startActivity(sendIntent)

        }else{

            Toast.makeText(activity, "LinkedIn app not Insatlled", Toast.LENGTH_SHORT).show()
        }
    }

    override fun openGooglePlus(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }


    private fun getFacebookPageURL(context: Context, fbUrl: String, fbPageId: String): String? {
        val packageManager = context.packageManager
        try {
            val versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode
            return if (versionCode >= 3002850) {
                "fb://facewebmodal/f?href=$fbUrl"
            } else {
                "fb://page/$fbPageId"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
    }

    /**
     * This is the only method here with the annotation, so from API 17 on it is the only one the
     * page can call, as Android.saveCredentials(user, pass). The values are written asynchronously
     * to the "credentials" preferences.
     */
    @JavascriptInterface
    override fun saveCredentials(username: String, password: String) {
        activity?.getSharedPreferences("credentials", Context.MODE_PRIVATE)?.edit()
            ?.putString("username", username)?.putString("password", password)?.apply()
    }

    /**
     * Reached through AppWebviewClient.onPageFinished, and passes the URL on to the shared view
     * model.
     */
    override fun pageLoaded(url: String) {

        viewModel?.pageLoaded(url)
    }

    /**
     * Receives every link that AppWebviewClient sends away from the web view and that has no
     * app-specific handler.
     */
    override fun openExternalBrowser(url: String) {
        val defaultBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(defaultBrowser)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No app to open this link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from onCreateView before the back-key listener is set. This fragment is both the
     * navigation callback target and the page's "Android" object.
     */
    private fun setWebViewProperties(webView: WebView) {
        webView.getSettings().setJavaScriptEnabled(true)
        webView.getSettings().setLoadsImagesAutomatically(true)
        webView.getSettings().setDomStorageEnabled(true)


                mChromeClient = AppWebChromeClient(activity as Activity)

        webView.webViewClient = AppWebviewClient(this)
        webView.webChromeClient = mChromeClient
        webView.addJavascriptInterface(this, "Android")
        webView.setVerticalScrollBarEnabled(true)
        // Passing true also clears the disk cache files, so each new view fetches the site afresh.
        webView.clearCache(true)

        webView.loadUrl(homeUrl)

    }

    /**
     * Used by onCreateView and MainActivity.onNewIntent, and needs onCreateView to have run, since
     * webView is set there. URLs failing isAppUrl are ignored without notice.
     */
    fun loadUrl(url : String){
        if (isAppUrl(url)) {
            webView.loadUrl(url)
        }
    }

    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val homeHost = Uri.parse(homeUrl).host ?: return false
        val host = uri.host ?: return false
        return "https".equals(uri.scheme, ignoreCase = true) &&
                (host.equals(homeHost, ignoreCase = true) || host.toLowerCase().endsWith("." + homeHost.toLowerCase()))
    }

}
