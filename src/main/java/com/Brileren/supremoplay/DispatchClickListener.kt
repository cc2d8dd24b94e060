/*
 * Forwards a View click to one of many static handlers across the app's screens, chosen by an
 * integer kind, so a single listener class serves dialogs, adapters and view holders. The two
 * stored arguments are untyped. Each branch casts them to the types its own handler expects, and
 * the order differs by branch: some put the adapter first, others the item or dialog. Callers must
 * pass values that match the kind they choose.
 */
package com.Brileren.supremoplay

import android.app.AlertDialog
import android.view.View

// Routes a click to the handler selected by kind, passing both stored arguments.
class DispatchClickListener(val kind: Int, val t0: Any?, val t1: Any?) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Kinds 0 through 15 each have their own branch; any other value, negatives included,
        // falls to the XxxActivity continue-watching handler in the else branch.
        when (kind) {
            // A t0 or t1 of the wrong class throws ClassCastException at these casts, before the
            // handler is reached; a null also throws, since every target type is non-null.
            0 -> ChannelsActivity.CategoryAdapter.CategoryViewHolder.handleItemClick(
                t0 as com.Brileren.supremoplay.ChannelsActivity.CategoryAdapter.CategoryViewHolder,
                t1 as com.Brileren.supremoplay.ChannelsActivity.CategoryAdapter,
                v
            )
            1 -> SeriesActivity.ContinueAdapter.onContinueItemClick(
                t0 as com.Brileren.supremoplay.SeriesActivity,
                t1 as com.Brileren.supremoplay.ContinueItem,
                v
            )
            2 -> ChannelsActivity.onExitConfirmClick(
                t0 as androidx.appcompat.app.AlertDialog,
                t1 as com.Brileren.supremoplay.ChannelsActivity,
                v
            )
            // Kinds 3 and 14 take a BooleanRef first, a mutable Boolean box shared with whoever
            // built the listener, plus a dialog; kind 3 expects the framework AlertDialog while 14
            // expects the AppCompat one, so the two are not interchangeable.
            3 -> HomeActivity.onDownloadCancelClick(
                t0 as kotlin.jvm.internal.Ref.BooleanRef,
                t1 as AlertDialog,
                v
            )
            4 -> HomeActivity.onUpdateDownloadClick(
                t0 as AlertDialog,
                t1 as com.Brileren.supremoplay.HomeActivity,
                v
            )
            // Here t1 must be a zero-argument function; at runtime the cast checks only that it is
            // a Function0.
            5 -> JogosDiaActivity.confirmAndDismiss(
                t0 as androidx.appcompat.app.AlertDialog,
                t1 as () -> Unit,
                v
            )
            6 -> JogosDiaActivity.JogosAdapter.onJogoCardClick(
                t0 as com.Brileren.supremoplay.JogosDiaActivity.JogosAdapter,
                t1 as com.Brileren.supremoplay.Jogo,
                v
            )
            7 -> MoviesActivity.ContinueWatchingAdapter.onItemClick(
                t0 as com.Brileren.supremoplay.MoviesActivity.ContinueWatchingAdapter,
                t1 as com.Brileren.supremoplay.ContinueWatchingItem,
                v
            )
            8 -> MoviesActivity.HeroMoviesAdapter.onMovieClick(
                t0 as com.Brileren.supremoplay.MoviesActivity.HeroMoviesAdapter,
                t1 as com.Brileren.supremoplay.Movie,
                v
            )
            9 -> MoviesActivity.MoviesGridAdapter.onMovieItemClick(
                t0 as com.Brileren.supremoplay.MoviesActivity.MoviesGridAdapter,
                t1 as com.Brileren.supremoplay.Movie,
                v
            )
            10 -> NotificationsAdapter.dispatchItemClick(
                t0 as com.Brileren.supremoplay.NotificationsAdapter,
                t1 as com.Brileren.supremoplay.NotificationItem,
                v
            )
            11 -> SearchAdapter.SearchViewHolder.onCardClick(
                t0 as SearchAdapter,
                t1 as com.Brileren.supremoplay.SearchAdapter.SearchViewHolder,
                v
            )
            12 -> SeriesActivity.SeriesGridAdapter.onSeriesCardClick(
                t0 as com.Brileren.supremoplay.SeriesActivity,
                t1 as com.Brileren.supremoplay.Series,
                v
            )
            13 -> SettingsActivity.onLogoutConfirmClick(
                t0 as androidx.appcompat.app.AlertDialog,
                t1 as com.Brileren.supremoplay.SettingsActivity,
                v
            )
            14 -> StoreActivity.cancelDownload(
                t0 as kotlin.jvm.internal.Ref.BooleanRef,
                t1 as androidx.appcompat.app.AlertDialog,
                v
            )
            15 -> StoreAdapter.AppViewHolder.dispatchItemClick(
                t0 as StoreAdapter,
                t1 as com.Brileren.supremoplay.StoreAdapter.AppViewHolder,
                v
            )
            else -> XxxActivity.ContinueWatchingAdultAdapter.onItemClick(
                t0 as com.Brileren.supremoplay.XxxActivity.ContinueWatchingAdultAdapter,
                t1 as ContinueWatchingService.ContinueWatchingItem,
                v
            )
        }
    }

}
