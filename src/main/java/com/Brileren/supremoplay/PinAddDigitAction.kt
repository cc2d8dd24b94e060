/*
 * Sends the entered PIN for the signed-in user to the cloud sync service, setting it when
 * isCreating is true and validating it otherwise. Success closes the dialog and runs onSuccess; a
 * rejection or exception shows an error, clears the shared pin and redraws the dots.
 */
package com.Brileren.supremoplay

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PinAddDigitAction(
    private val activity: HomeActivity,
    private val isCreating: Boolean,
    private val pin: Ref.ObjectRef<String>,
    private val dialog: AlertDialog,
    private val onSuccess: () -> Unit,
    private val errorView: TextView,
    private val dots: List<View>,
    private val primary: Int
) {
    suspend fun run() {
        try {
            val username = activity.authRepository.getUsername()
            // Without a username nothing happens: the dialog stays open and the entered digits are
            // kept.
            if (username == null) return

            if (isCreating) {
                // Criar novo PIN
                val success = activity.cloudSyncService.userPinSet(username, pin.element)
                if (success) {
                    dialog.dismiss()
                    onSuccess()
                } else {
                    errorView.text = "❌ Erro ao criar PIN"
                    errorView.visibility = View.VISIBLE
                    // Clearing the shared Ref empties the pin for every holder of it, and
                    // updateDots redraws the indicators to match the empty value.
                    pin.element = ""
                    HomeActivity.updateDots(dots, pin, primary)
                }
            } else {
                // Validar PIN
                val valid = activity.cloudSyncService.userPinValidate(username, pin.element)
                if (valid) {
                    dialog.dismiss()
                    onSuccess()
                } else {
                    errorView.text = "❌ PIN incorreto"
                    errorView.visibility = View.VISIBLE
                    pin.element = ""
                    HomeActivity.updateDots(dots, pin, primary)
                }
            }
        } catch (e: Exception) {
            // Any exception from either service call gets the same reset as a rejected PIN.
            errorView.text = "❌ Erro ao validar PIN"
            errorView.visibility = View.VISIBLE
            pin.element = ""
            HomeActivity.updateDots(dots, pin, primary)
        }
    }
}
