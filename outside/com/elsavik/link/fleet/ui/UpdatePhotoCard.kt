package com.elsavik.link.fleet.ui

import com.elsavik.link.R
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.fleet.MotionProof
import com.elsavik.link.fleet.PhotoEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reprojette la preuve et le subtitle sur la photo qu'on est en train de
 * regarder — ignorée si, quand l'event se charge, la page est déjà sur
 * une autre.
 */
internal suspend fun BoxesFragment.updatePhotoCard(photo: FleetPhoto, view: ZoomPhotoView) {
    // Reads metadata on IO and falls back to the origin event. If neither yields an event, nothing
    // on the card changes.
    val ev = withContext(Dispatchers.IO) { fetchPhotoEvent(photo) }
        ?: PhotoEvent.fromOrigin(photo.originEvent)
        ?: return
    // Rechecked after the suspension, because the card may have closed or paged to another photo
    // while loading.
    if (openBox == null || photos.getOrNull(shown)?.hash != photo.hash) return
    val motion = ev.motion
    // La preuve n'est gardée que si elle vient de la même caméra et n'est
    // pas une simple référence.
    val proof = MotionProof.parse(motion?.optJSONObject("proof"))
        ?.takeIf { ev.camera.equals(motion?.optString("camera"), ignoreCase = true) }
        ?.takeIf { motion?.optString("proofProjection") != "reference-only" }
    view.proof = proof
    view.zones = ev.gridZones.orEmpty()
    // Rejoue le clignotement des zones.
    view.blinkZones = true
    // Zones are shown when there is a kept proof or at least one grid zone.
    view.showZones = proof != null || ev.gridZones.orEmpty().isNotEmpty()
    // Légende : date, mention de détection s'il y a un mouvement, puis
    // l'étiquette nocturne s'il y en a une.
    binding.card.tvCaption.text = Ago.dateTimeFr(photo.takenAt) +
        (if (motion != null) " · ${getString(R.string.boxes_card_detection)}" else "") +
        ev.nightLabel?.let { " · $it" }.orEmpty()
}
