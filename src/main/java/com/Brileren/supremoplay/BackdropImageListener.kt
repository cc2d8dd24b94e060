/*
 * Coil image listener for the series backdrop: when a backdrop load fails, it loads the activity's
 * series cover into the same view instead. Success, start and cancel do nothing.
 */
package com.Brileren.supremoplay

import coil.load
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class BackdropImageListener(private val backdropUrl: String?, private val activity: SeriesDetailActivityNew) : ImageRequest.Listener {

      override fun onSuccess(request: ImageRequest, result: SuccessResult) {}

      override fun onCancel(request: ImageRequest) {}

      override fun onStart(request: ImageRequest) {}

      override fun onError(request: ImageRequest, result: ErrorResult) {

          // Fall back to the series cover when the backdrop fails to load
          if (backdropUrl != null && activity.seriesCover != null) {

              with(activity) {

                  // This load has no listener attached, so if the cover also fails, onError is not
                  // called again.
                  backdropImage.load(activity.seriesCover)

              }

          }

      }

  }
