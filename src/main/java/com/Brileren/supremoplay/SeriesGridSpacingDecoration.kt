/*
 * Gives each item half the spacing on its left and right, so neighbours end up a full spacing
 * apart, plus a full-spacing bottom gap. For example, 16 gives 8 per side, while an odd 15 gives 7
 * per side.
 */
package com.Brileren.supremoplay

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SeriesGridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.left = spacing / 2
        outRect.right = spacing / 2
        outRect.bottom = spacing
    }
}
