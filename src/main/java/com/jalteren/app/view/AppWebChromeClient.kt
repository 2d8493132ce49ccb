/*
 * A WebChromeClient that keeps the activity it was given and overrides nothing.
 */
package com.jalteren.app.view

import android.app.Activity
import android.webkit.WebChromeClient

class AppWebChromeClient (mActivity : Activity) : WebChromeClient() {
    private val mActivity = mActivity

}
