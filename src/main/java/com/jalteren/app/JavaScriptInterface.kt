/*
 * Callbacks that AppWebviewClient fires when a page finishes loading or a link points outside the
 * site; WebviewFragment implements them by starting intents.
 */
package com.jalteren.app

interface  JavaScriptInterface {
    fun saveCredentials(username: String, password: String);
    fun pageLoaded(url: String)
    fun openExternalBrowser(url: String)
    fun shareInWhatsApp(text: String)
    fun openFb(fbUrl: String, fbPageId: String)
    fun openInstagram(url: String)
    fun openTwitter(id: String)
    fun openEmail(mailTo: String)
    fun openPinterest(url: String)
    fun shareInLinkedIn(text: String)
    fun openGooglePlus(url: String)

}
