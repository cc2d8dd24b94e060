/*
 * Fills the activity's continue-watching row and play button from season, episode, progress and
 * remaining minutes.
 */
package com.Brileren.supremoplay

import android.view.View

fun updateContinueWatching(

        activity: SeriesDetailActivityNew,

        remainingMinutes: Int,

        seasonNum: Int,

        episodeNum: Int,

        progressPercent: Int

) {

    val hours = remainingMinutes / 60

    val minutes = remainingMinutes % 60

    // For example, 135 minutes gives "2h 15m restantes", while 45 minutes gives "45m restantes"
    // with no hours part.
    val timeRemaining = if (hours > 0) "${hours}h ${minutes}m restantes"

    else "${minutes}m restantes"



    with(activity) {

        continueText.text = "T$seasonNum E$episodeNum • $timeRemaining"

        continueProgress.progress = progressPercent

        // Skipped when the container is null, while the other views still update.
        continueContainer?.visibility = View.VISIBLE

        playButton.text = "Continuar T$seasonNum E$episodeNum"

    }

}
