package com.elsavik.link.fleet.ui

import android.content.Context
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetStore

internal suspend fun BoxesFragment.openCardIdentity(ctx: Context, box: FleetBox) {
    val identity = FleetStore.identity(ctx, box.id) ?: return
    // Dropped if the card closed or switched box while the identity loaded.
    val current = openBox?.takeIf { it.id == box.id } ?: return
    current.copy(identity = identity).also {
        openBox = it
        renderCardHeader(it)
    }
}
