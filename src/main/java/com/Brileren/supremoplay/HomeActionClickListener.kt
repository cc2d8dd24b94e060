/*
 * Lets one listener class serve all ten digit buttons of a PIN dialog: kind picks the digit
 * handler, and every branch forwards the same captured state, namely the shared PIN holder,
 * display view, dialog and success callback.
 */
package com.Brileren.supremoplay

import android.app.AlertDialog
import android.view.View
import android.widget.TextView

/**
 * currentPin is an ObjectRef so all listeners built for one dialog share a single mutable PIN
 * string.
 */
class HomeActionClickListener(
    val currentPin: kotlin.jvm.internal.Ref.ObjectRef<String>,
    val textView: TextView,
    val activity: HomeActivity,
    val sorted: List<XxxActivity.AdultMovie>,
    val index: Int,
    val flag: Boolean,
    val dialog: AlertDialog,
    val onSuccess: () -> Unit,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            // Kinds 0 to 8 map to the handler of the same digit; any other kind, negative or above
            // 9, is handled as digit 9.
            0 -> HomeActivity.onPinDigit0Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            1 -> HomeActivity.onPinDigit1Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            2 -> HomeActivity.onPinDigit2Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            3 -> HomeActivity.onPinDigit3Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            4 -> HomeActivity.onPinDigit4Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            5 -> HomeActivity.onPinDigit5Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            6 -> HomeActivity.onPinDigit6Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            7 -> HomeActivity.onPinDigit7Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            8 -> HomeActivity.onPinDigit8Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
            else -> HomeActivity.onPinDigit9Click(currentPin, textView, activity, sorted, index, flag, dialog, onSuccess, v)
        }
    }

}
