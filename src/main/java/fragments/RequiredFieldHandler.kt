/*
 * Marks text fields as required by adding a hidden red asterisk beside each field inside its
 * RelativeLayout parent. Any edit to a registered field re-checks every registered field. A blank
 * field shows its asterisk and gets an error background; a filled field hides the asterisk and
 * gets the normal background. Each field's tag holds its asterisk, and checkRequiredFields reads
 * it back from there. No check runs until the first edit, so all asterisks start hidden.
 */
package fragments

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import global.Utils
import gr.zaltador.library.R

/**
 * A handler for the required fields of a view.
 * For every required field it adds an invisible Red Asterisk (*) next to the field.
 * The asterisk becomes visible on empty input.
 * Currently it supports fields inside a RelativeLayout.
 */
class RequiredFieldHandler(val context: Context) {
    val mRequiredFields = ArrayList<TextView>()

    /**
     * Add required fields.
     * @param requiredTexts The views that need to be inside a required state.
     */
    fun setRequiredFields(vararg requiredTexts: TextView) {
        // Fields whose parent is not a RelativeLayout are dropped without notice, because the
        // asterisk is placed using RelativeLayout rules.
        val newFields = requiredTexts.filter { it.parent is RelativeLayout }
        mRequiredFields.addAll(newFields)

        newFields.forEach {
            setupRequiredForView(it)
        }
    }

    private fun setupRequiredForView(view: TextView): TextView {
        val lParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        // The right edges and baselines line up, and the 8dp right margin moves the asterisk
        // inward from the field's right edge.
        lParams.addRule(RelativeLayout.ALIGN_RIGHT, view.id)
        lParams.addRule(RelativeLayout.ALIGN_BASELINE, view.id)
        lParams.setMargins(0, 0, Utils.toDP(context, 8), 0)

        val tvRequired: TextView = TextView(context)
        tvRequired.layoutParams = lParams
        tvRequired.text = "*"
        tvRequired.setTextColor(Color.parseColor("#be3838"))
        tvRequired.visibility = View.GONE

        if(view.parent is RelativeLayout){
            (view.parent as RelativeLayout).addView(tvRequired)
        }

        view.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // One edit re-checks all registered fields, not just the edited one.
                checkRequiredFields()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        // checkRequiredFields finds the asterisk through this tag, so if other code replaces the
        // tag, the field is skipped.
        view.tag = tvRequired
        return tvRequired
    }

    private fun checkRequiredFields() {
        mRequiredFields.forEach {
            val tvRequired = it.tag
            if (tvRequired is TextView) {
                checkRequiredField(it, tvRequired)
            }
        }
    }

    private fun checkRequiredField(requiredField: TextView, asteriskfield: TextView): Boolean {
        // Trimming removes every character up to and including a space, so text such as "  "
        // counts as blank and shows the asterisk.
        if(requiredField.text != null && requiredField.text.toString().trim { it <= ' ' }.isEmpty()) {
            asteriskfield.visibility = View.VISIBLE
            requiredField.setBackgroundResource(R.drawable.box_grey_border_white_fill_error)
            return true
        } else {
            asteriskfield.visibility = View.GONE
            requiredField.setBackgroundResource(R.drawable.box_grey_border_white_fill)
        }
        return false
    }

}//EoC
