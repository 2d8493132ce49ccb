/*
 * On application start-up, initialises the OneSignal push library so pushes arriving while the app
 * is in front show as notifications, and unsubscribes when notifications are disabled.
 */
package com.jalteren.app

import android.app.Application
import com.onesignal.OneSignal

class ApplicationClass : Application() {
    override fun onCreate() {
        super.onCreate()

        OneSignal
            .startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
    }
}
