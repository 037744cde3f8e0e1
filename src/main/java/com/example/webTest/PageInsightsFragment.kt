/*
 * Fragment screen with a URL field, a device-type radio group, an analyze button, a spinner and a
 * result text view. onCreateView binds the views and, on recreation, restores the text and device
 * choice that onSaveInstanceState wrote under the three keys. The private append helpers add
 * centered, styled paragraphs to a shared SpannableStringBuilder. The companion forwards to these
 * helpers, and to some views and colors, for outside callers.
 */
package com.example.webTest

import android.graphics.Typeface
import android.os.Bundle
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.synotra.ClickDispatcher
import app.synotra.ConfigDefaults
import app.parse.ColorResolver

class PageInsightsFragment : Fragment() {

    lateinit var inputUrl: EditText
    lateinit var analyzeButton: Button
    lateinit var deviceTypeGroup: RadioGroup
    lateinit var resultText: TextView
    lateinit var loadingIndicator: ProgressBar



    private val labelColor: Int by lazy { ConfigDefaults.labelColor }
    private val headingColor: Int by lazy { ConfigDefaults.headingColor }
    private val bodyColor: Int by lazy { ConfigDefaults.textColor }
    /**
     * Resolved through ColorResolver instead of ConfigDefaults, unlike the three colors above.
     */
    private val accentColor: Int by lazy(ColorResolver(1, this))

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view itself.
        val view = inflater.inflate(R.layout.fragment_page_insights, container, false)

        deviceTypeGroup = view.findViewById(R.id.deviceTypeGroup)
        loadingIndicator = view.findViewById(R.id.loadingIndicator)
        inputUrl = view.findViewById(R.id.inputUrl)
        resultText = view.findViewById(R.id.resultText)
        analyzeButton = view.findViewById(R.id.analyzeButton)

        // Only a recreated fragment restores state; a first creation keeps the layout's defaults.
        if (savedInstanceState != null) {
            inputUrl.setText(savedInstanceState.getString(KEY_URL, ""))
            resultText.setText(savedInstanceState.getString(KEY_RESULT, ""))
            // With no saved id, radioMobile is checked.
            val restoredDeviceId = savedInstanceState.getInt(
                KEY_DEVICE_ID,
                R.id.radioMobile
            )
            deviceTypeGroup.check(restoredDeviceId)
        }

        analyzeButton.setOnClickListener(ClickDispatcher(this, 3))

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A fragment restored on the back stack has no view yet, and so nothing to save.
        if (!this::inputUrl.isInitialized) return
        // Null text is stored as an empty string, matching the restore defaults.
        outState.putString(KEY_URL, inputUrl.text?.toString().orEmpty())
        outState.putString(KEY_RESULT, resultText.text?.toString().orEmpty())
        outState.putInt(KEY_DEVICE_ID, deviceTypeGroup.checkedRadioButtonId)
    }

    /**
     * Example: label "Score:" and value "92" on an empty builder give start 0, valueStart 7 and an
     * end of 11 after the blank line. All of 0..11 is centered, 0..7 (label and space) is bold,
     * and 7..9 (the value alone) takes labelColor.
     */
    private fun appendLabeledValue(
        builder: SpannableStringBuilder,
        label: String,
        value: String
    ) {
        val start = builder.length

        builder.append(label)
        builder.append(" ")

        val valueStart = builder.length

        builder.append(value)
        builder.append("\n\n")

        // Exclusive flags keep text appended later from extending these spans.
        builder.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            valueStart,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setSpan(
            ForegroundColorSpan(labelColor),
            valueStart,
            valueStart + value.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }


    /**
     * All four spans cover the text and its two trailing newlines. The heading and its gap are
     * therefore centered, bold, 1.18 times the size and in headingColor.
     */
    private fun appendHeading(
        builder: SpannableStringBuilder,
        text: String
    ) {
        val start = builder.length

        builder.append(text)
        builder.append("\n\n")

        builder.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setSpan(
            RelativeSizeSpan(1.18f),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setSpan(
            ForegroundColorSpan(headingColor),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }


    /**
     * Adds the same double newline as the other helpers, but without any spans.
     */
    private fun appendBlankLine(
        builder: SpannableStringBuilder
    ) {
        builder.append("\n\n")
    }

    /**
     * These static forwarders give outside code the private helpers, headingColor and the two
     * views. Each needs the fragment instance, and the view getters require onCreateView to have
     * run.
     */
    companion object {
        private const val KEY_URL = "keyUrl"
        private const val KEY_RESULT = "keyResult"
        private const val KEY_DEVICE_ID = "keyDeviceId"

        // The members PageSpeedCallback reaches.
        fun getLoadingIndicator(fragment: PageInsightsFragment): View = fragment.loadingIndicator
        fun getAnalyzeButton(fragment: PageInsightsFragment): View = fragment.analyzeButton
        fun getHeadingColor(fragment: PageInsightsFragment): Int = fragment.headingColor
        fun appendHeading(fragment: PageInsightsFragment, builder: SpannableStringBuilder, text: String) =
            fragment.appendHeading(builder, text)
        fun appendLabeledValue(fragment: PageInsightsFragment, builder: SpannableStringBuilder, label: String, value: String) =
            fragment.appendLabeledValue(builder, label, value)
        fun appendBlankLine(fragment: PageInsightsFragment, builder: SpannableStringBuilder) =
            fragment.appendBlankLine(builder)
    }
}
