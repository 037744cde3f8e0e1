package com.example.webTest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class About2 : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Pass false so the fragment manager, not the inflater, attaches the view to container.
        return inflater.inflate(R.layout.about2, container, false)
    }
}
