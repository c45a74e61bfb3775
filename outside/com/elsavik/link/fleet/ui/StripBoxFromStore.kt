package com.elsavik.link.fleet.ui

import android.content.Context
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetStore
import java.util.concurrent.CancellationException

/** Retire une Devisu du store ; un échec est ignoré, l'annulation remonte. */
internal suspend fun BoxesFragment.stripBoxFromStore(ctx: Context, box: FleetBox) {
    try {
        FleetStore.strip(ctx, box.id)
    } catch (e: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of being swallowed by the
        // Throwable catch below.
        throw e
    } catch (e: Throwable) {
        // Échec ignoré : le résultat n'est pas utilisé.
    }
}
