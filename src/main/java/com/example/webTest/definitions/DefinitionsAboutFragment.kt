/*
 * Inflates the fragment_definitions_about layout as this screen's view, passing the container only
 * for layout parameters so the fragment system attaches the view itself.
 */
package com.example.webTest.definitions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.webTest.R

class DefinitionsAboutFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_definitions_about,
            container,
            false
        )
    }
}
