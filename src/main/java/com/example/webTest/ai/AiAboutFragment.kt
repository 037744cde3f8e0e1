/*
 * Displays a fixed "about" screen by inflating fragment_ai_about into the container without
 * attaching it, so the fragment manager adds it.
 */
package com.example.webTest.ai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.webTest.R

class AiAboutFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ai_about, container, false)
    }
}
