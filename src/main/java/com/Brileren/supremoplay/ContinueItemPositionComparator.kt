/*
 * Orders continue items by playback position, furthest watched first.
 */
package com.Brileren.supremoplay

internal class ContinueItemPositionComparator : Comparator<ContinueItem> {
    override fun compare(o1: ContinueItem, o2: ContinueItem) = compareValues(o2.positionMs, o1.positionMs)
}
