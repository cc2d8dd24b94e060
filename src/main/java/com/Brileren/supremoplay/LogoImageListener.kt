/*
 * Coil listener that shows either the series logo or the plain title. Success shows the logo and
 * hides the title, error does the reverse, and start or cancel leave visibility as it was.
 */
package com.Brileren.supremoplay

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class LogoImageListener(private val activity: SeriesDetailActivityNew) : ImageRequest.Listener {

      override fun onSuccess(request: ImageRequest, result: SuccessResult) {

          with(activity) {

              seriesLogo.visibility = View.VISIBLE

              // GONE rather than INVISIBLE, so the hidden title takes no layout space.
              seriesTitle.visibility = View.GONE

          }

      }

      override fun onError(request: ImageRequest, result: ErrorResult) {

          with(activity) {

              seriesLogo.visibility = View.GONE

              seriesTitle.visibility = View.VISIBLE

          }

      }

      override fun onCancel(request: ImageRequest) {}

      override fun onStart(request: ImageRequest) {}

  }
