package com.elsavik.link.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives what PackageInstaller reports on a session that [AppUpdater] committed (its
 * PendingIntent names this class) and hands it on to [AppUpdater.onSessionStatus].
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppUpdater.onSessionStatus(
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            // The screen on which the user confirms, sent with STATUS_PENDING_USER_ACTION.
            @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT),
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1),
        )
    }
}
