package com.elsavik.link.fleet.ui

import com.elsavik.link.boxlink.BoxSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Déconnecte la session de boîte puis redessine le lien de la fiche. */
internal suspend fun BoxesFragment.disconnectAndRender() {
    // Disconnect runs on IO; rendering then resumes on the caller's dispatcher.
    withContext(Dispatchers.IO) { BoxSession.disconnect() }
    renderCardLink()
}
