package com.elsavik.link.fleet.ui

import android.content.Context
import com.elsavik.link.fleet.FleetStore

/**
 * Suspends until the store reload ends; exceptions reach the caller uncaught.
 */
internal suspend fun BoxesFragment.refreshStoreOnStar(ctx: Context) {
    FleetStore.refresh(ctx)
}
