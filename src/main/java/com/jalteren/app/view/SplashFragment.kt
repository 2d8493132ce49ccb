/*
 * Supplies the splash screen as a fragment that only inflates its layout and keeps no state.
 */
package com.jalteren.app.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalteren.app.R

/**
 * The splash MainActivity puts on top of the web view while the home page loads.
 */
class SplashFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }
}
