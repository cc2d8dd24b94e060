package com.Brileren.supremoplay

import android.app.AlertDialog
import android.view.View
import android.widget.TextView

/**
 * One class holds the shared PIN-entry state for all ten digit buttons. Only kind differs between
 * instances.
 */
class HomeActionClickListener(
    val ref: kotlin.jvm.internal.o_2,
    val textView: TextView,
    val activity: HomeActivity,
    val sorted: List<XxxActivity.AdultMovie>,
    val index: Int,
    val flag: Boolean,
    val dialog: AlertDialog,
    val state: z1.a_2,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Kinds 0 to 8 map to that digit. Any other value, 9 or out of range, is treated as digit
        // 9.
        when (kind) {
            0 -> HomeActivity.onPinDigit0Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            1 -> HomeActivity.onPinDigit1Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            2 -> HomeActivity.onPinDigit2Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            3 -> HomeActivity.onPinDigit3Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            4 -> HomeActivity.onPinDigit4Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            5 -> HomeActivity.onPinDigit5Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            6 -> HomeActivity.onPinDigit6Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            7 -> HomeActivity.onPinDigit7Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            8 -> HomeActivity.onPinDigit8Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
            else -> HomeActivity.onPinDigit9Click(ref, textView, activity, sorted, index, flag, dialog, state, v)
        }
    }

}
