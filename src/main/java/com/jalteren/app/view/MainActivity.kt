/*
 * Hosts the web screen under a splash screen. On a fresh start it adds a WebviewFragment, given
 * the launching intent's URL when there is one, then puts a SplashFragment on top and pops the
 * splash after 3.5 seconds. mFragments mirrors the added fragments newest first, so index 0 is the
 * one in front. The shared AppViewModel can ask for the web fragment to be shown, and URLs from
 * later intents are passed to that fragment.
 */
package com.jalteren.app.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.jalteren.app.R
import com.jalteren.app.viewmodel.AppViewModel

class MainActivity : AppCompatActivity(){

    private lateinit var viewModel: AppViewModel
    /**
     * Fragments added by attachFragment, newest at index 0. popFragment never removes the last
     * entry.
     */
    private val mFragments = ArrayList<Fragment>()
    /**
     * Set when popBackStack throws after the state was saved, so onResumeFragments repeats the
     * pop.
     */
    private var popOnResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main)

        viewModel = ViewModelProviders.of(this).get(AppViewModel::class.java)
        supportActionBar?.hide()

        val data = intent.data


        if (savedInstanceState != null) {
            // The fragments are restored with the activity; mFragments lists them newest first.
            mFragments.addAll(supportFragmentManager.fragments.reversed())
        } else if(data!=null){
            var frag =  WebviewFragment()

            var bundle = Bundle()
            bundle.putString("url", data.toString())
            frag.arguments = bundle
            attachFragment(frag, "WebViewFragment")

        } else {
            attachFragment(WebviewFragment(), "WebViewFragment")
        }

        // Because the splash is the second fragment, it joins the back stack and can be popped,
        // which reveals the web fragment underneath.
        if (savedInstanceState == null) attachFragment(SplashFragment(), "SplashFragment")

        // This also runs after a restore, but it only pops if a back stack entry is still left.
        Handler().postDelayed({

            popFragment()
        }, 3500)


        // Null values are ignored. The web fragment is looked up by the tag that attachFragment
        // gave it.
        viewModel.fragmentChangeObservable.observe(this, Observer<AppViewModel.FragmentType> { fragmentType ->
            if (fragmentType != null) when (fragmentType) {
                AppViewModel.FragmentType.WEB_VIEW_FRAGMENT -> {
                    supportFragmentManager.findFragmentByTag("WebViewFragment")?.let { showFragment(it) }
                }
            }
        })
    }

    /**
     * The first fragment is added without a back stack entry, so popFragment can never remove it.
     * Each later fragment can be popped.
     */
    fun attachFragment(fragment : Fragment, tag: String){
    try {
        val ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.view_container, fragment,tag)
        if (mFragments.size > 0)
            ft.addToBackStack(tag)
        mFragments.add(0, fragment)
        ft.commit()
    } catch (e: Exception) {
        // TODO: handle exception
    }
}

    fun popFragment() {
        try {
            val fm = supportFragmentManager
            // With an empty back stack only the base fragment remains, so nothing is popped.
            if (fm.backStackEntryCount > 0) {
                try {
                    fm.popBackStack()
                } catch (e: IllegalStateException) {
                    // The state is already saved, so the pop waits until the activity resumes.
                    popOnResume = true
                    return
                }

                if (mFragments.size > 1) {
                    mFragments.removeAt(0)
                }
                // The pop itself is queued, but the fragment now at the front gets onResume
                // straight away.
                mFragments[0].onResume()
            }
        } catch (e: Exception) {

        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        if (popOnResume) {
            popOnResume = false
            popFragment()
        }
    }

    fun showFragment(fragment: Fragment) {
        if (fragment.isAdded) {
            supportFragmentManager.beginTransaction().show(fragment).commit()
        }
    }

    /**
     * If the splash is still in front, the URL from the new intent is dropped. Otherwise the web
     * fragment loads it only when it passes isAppUrl.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)


        val data = intent?.data

        val shownFragment = mFragments[0]

        if (shownFragment is WebviewFragment) {
            if(data!=null)
            shownFragment.loadUrl(data.toString())
        }
    }

}
