package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.PhotoCdn
import com.elsavik.link.fleet.PhotoEvent

/**
 * Lit l'event de la photo choisie depuis ses métadonnées, pour la preuve
 * de mouvement et la grille.
 */
internal fun BoxesFragment.fetchPhotoEvent(photo: FleetPhoto): PhotoEvent? =
    runCatching { PhotoEvent.fromJpeg(PhotoCdn.metadata(photo)) }
        // Un échec de lecture donne null : l'appelant se replie sur l'origine.
        .getOrElse { null }
