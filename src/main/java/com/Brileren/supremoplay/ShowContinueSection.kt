/*
 * Builds and reveals the section only when continueItems is non-empty; otherwise its visibility
 * stays unchanged.
 */
package com.Brileren.supremoplay

import android.view.View

internal fun SeriesActivity.showContinueSection() {
    if (continueItems.isEmpty()) return
    buildContinueSection()
    continueContainer.visibility = View.VISIBLE
}
