/*
 * Sorts the web view's navigations. Links to social apps, mail and other sites are handed to a
 * JavaScriptInterface and kept out of the web view, while links containing "shopfront" load in
 * place. Every finished page is also reported to that interface.
 */
package com.jalteren.app.view

import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalteren.app.JavaScriptInterface

class AppWebviewClient(mJSI: JavaScriptInterface) : WebViewClient() {

    private val mJSI = mJSI
    private val TAG = "AppWebviewlient"


    /**
     * Runs for each page the web view finishes loading and passes its URL to the interface.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        mJSI.pageLoaded(url)
    }

    /**
     * Returning true stops the web view from loading the URL. Prefixes are tested in order, so a
     * Facebook or Twitter link still leaves the web view even if it contains "shopfront".
     */
    override fun shouldOverrideUrlLoading(webview: WebView, url: String): Boolean {
        Log.d(TAG, "Webview delegate  url="+url )

        if(url.startsWith( "whatsapp:")){
            // strips "whatsapp://send?text=" to get the shared text
            var whatsappurl = url.substring(8+13,url.length)
            Log.d("RAK", "whatsapp url="+whatsappurl )
            // The text is passed on as it appears in the URL, without URL decoding.
            mJSI.shareInWhatsApp(whatsappurl)
            return true
        }else if (url.startsWith( "https://www.facebook.com/")){
            var fbPageId = url.substring(25,url.length-1)
            Log.d("RAK", "fb pageId ="+ fbPageId )
           mJSI.openFb(url,fbPageId)
            return true
        }else if (url.startsWith("https://www.instagram.com/shopfront")){
            mJSI.openInstagram(url)
            return true
        }
        else if (url.startsWith("https://twitter.com")){
            var twitterId = url.substring(8+12,url.length)

            Log.d("RAK", "Twitter id="+ twitterId )
            mJSI.openTwitter(twitterId)
            return true
        }else if (url.startsWith("mailto:")){
            mJSI.openEmail(url)
            return true
        }else if(url.startsWith("https://in.pinterest.com") || url.startsWith("https://pinterest.com/")){
            mJSI.openPinterest(url)
            return true
        }else if(url.startsWith("https://www.linkedin.com")){
            mJSI.shareInLinkedIn(url)
            return true
        }

        if(url.startsWith("https://plus.google.com")){
            mJSI.openGooglePlus(url)
            return true;

        }
        // Any URL not matched above and not containing "shopfront" goes to the default browser.
        if (!url.contains("shopfront")) {
                mJSI.openExternalBrowser(url)
                return true
        }
        // Only URLs containing "shopfront" reach this line, and the default result lets the web
        // view load them itself.
        return super.shouldOverrideUrlLoading(webview, url)
    }
}
