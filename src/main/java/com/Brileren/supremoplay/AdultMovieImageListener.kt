/*
 * Reacts to a failed Coil image load for a grid cell by swapping poster and title for a
 * placeholder showing the movie name; start, success and cancel do nothing.
 */
package com.Brileren.supremoplay

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class AdultMovieImageListener(
    private val holder: XxxActivity.AdultGridAdapter.MovieViewHolder,
    private val movieName: String
) : ImageRequest.Listener {
    override fun onError(request: ImageRequest, result: ErrorResult) {
        // Both poster and normal title are hidden so only the placeholder stays visible.
        holder.placeholderContainer.visibility = View.VISIBLE
        holder.image.visibility = View.GONE
        holder.title.visibility = View.GONE
        holder.placeholderTitle.text = movieName
    }

    override fun onStart(request: ImageRequest) {}

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}

    override fun onCancel(request: ImageRequest) {}

}
