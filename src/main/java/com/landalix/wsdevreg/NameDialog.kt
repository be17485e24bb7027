/*
 * Shows a one-line text prompt and passes the confirmed text to a callback. requestName puts the
 * title resource and length limit into the fragment's arguments, sets the callback and shows the
 * fragment under the tag "requestName". onCreateDialog later reads those arguments back to build
 * the field and the AlertDialog.
 */
package com.landalix.wsdevreg

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.widget.EditText

/**
 * Asks for a name of at most maxLength characters; OK hands the entered text to onName.
 * Returns the dialog that is shown.
 */
fun requestName(activity: FragmentActivity, titleRes: Int, maxLength: Int, onName: (String) -> Unit): DialogFragment =
        NameDialogFragment().apply {
            // The arguments must be set before show, since onCreateDialog reads both keys through
            // arguments!! and throws when they are absent.
            arguments = Bundle().apply {
                putInt("title", titleRes)
                putInt("maxLength", maxLength)
            }
            this.onName = onName
            show(activity.supportFragmentManager, "requestName")
        }

fun Fragment.requestName(titleRes: Int, maxLength: Int, onName: (String) -> Unit): DialogFragment =
        requestName(requireActivity(), titleRes, maxLength, onName)

class NameDialogFragment : DialogFragment() {
    var onName: ((String) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        // The fixed id android.R.id.edit lets callers and tests find the field inside the shown
        // dialog.
        input.id = android.R.id.edit
        // LengthFilter blocks input past maxLength, so onName gets at most that many characters.
        input.filters = arrayOf(InputFilter.LengthFilter(arguments!!.getInt("maxLength")))
        input.setSingleLine()
        // Cancel has no listener and only closes the dialog; OK passes the text to onName and does
        // nothing while onName is null.
        return AlertDialog.Builder(requireContext())
                .setTitle(arguments!!.getInt("title"))
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> onName?.invoke(input.text.toString()) }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }
}
