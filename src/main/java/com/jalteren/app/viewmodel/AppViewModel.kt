/*
 * Signals observers, through LiveData, to show the web view fragment when a loaded page's URL is
 * the shop root.
 */
package com.jalteren.app.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

class AppViewModel(application: Application): AndroidViewModel(application) {

    enum class FragmentType {
        WEB_VIEW_FRAGMENT
    }

    val fragmentChangeObservable = MutableLiveData<FragmentType>()

    fun pageLoaded(url: String) {
        when {
            // Only a case-insensitive match of the whole URL fires, so paths or query strings
            // leave the value unchanged.
            url.equals("https://shop.example/", ignoreCase = true) ->
                fragmentChangeObservable.value = FragmentType.WEB_VIEW_FRAGMENT
        }
    }
}
