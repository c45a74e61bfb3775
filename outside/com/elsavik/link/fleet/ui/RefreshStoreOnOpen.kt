package com.elsavik.link.fleet.ui

import android.content.Context
import com.elsavik.link.fleet.FleetStore

/** Recharge le store à l'ouverture d'une fiche. */
internal suspend fun BoxesFragment.refreshStoreOnOpen(ctx: Context) {
    // Suspends until the store reload ends; exceptions reach the caller uncaught.
    FleetStore.refresh(ctx)
}
