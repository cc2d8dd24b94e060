/*
 * Applies a favorite add or remove result: success flips isFavorited, updates the button and
 * toasts the new state, while failure only shows an error toast.
 */
package com.Brileren.supremoplay

import android.widget.Toast

internal fun SeriesDetailActivityNew.applyFavoriteToggle(success: Boolean) {
    if (success) {
        isFavorited = !isFavorited
        updateFavoriteButton()
        Toast.makeText(
            this,
            if (isFavorited) "Adicionado aos favoritos" else "Removido dos favoritos",
            Toast.LENGTH_SHORT
        ).show()
    } else {
        Toast.makeText(this, "Erro ao atualizar favorito", Toast.LENGTH_SHORT).show()
    }
}
