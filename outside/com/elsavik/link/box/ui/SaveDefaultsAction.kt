/*
 * Callback that saves an updated CaptureBuilder as the capture defaults for deviceId, then
 * re-renders the fragment's defaults and cron views once the save has run.
 */
package com.elsavik.link.box.ui

import android.content.Context
import com.elsavik.link.config.BoxCaptureDefaults
import com.elsavik.link.config.CaptureBuilder

private class SaveDefaultsAction(
    private val ctx: Context,
    private val deviceId: Int,
    private val fragment: BoxSettingsFragment
) : (CaptureBuilder) -> Unit {
    override fun invoke(updated: CaptureBuilder) {
        BoxCaptureDefaults.save(ctx, deviceId, updated)
        fragment.renderDefaults()
        fragment.renderCron()
    }
}
