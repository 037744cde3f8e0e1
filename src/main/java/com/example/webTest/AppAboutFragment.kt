/*
 * Shows the static About screen: the fragment only inflates fragment_app_about as its view and
 * keeps no state, arguments or listeners.
 */
package com.example.webTest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class AppAboutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Pass false so the fragment manager, not the inflater, attaches the view to container.
        return inflater.inflate(R.layout.fragment_app_about, container, false)
    }
}
