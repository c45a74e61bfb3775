package com.elsavik.link.box.ui

import com.elsavik.link.box.BoxSheetModel

import kotlinx.coroutines.flow.FlowCollector

internal class FirmwareUpdateCollector(
    private val activity: BoxDetailActivity,
) : FlowCollector<BoxSheetModel.FirmwareUpdate> {

    /**
     * Each emitted update goes straight to the activity; nothing is buffered or filtered.
     */
    override suspend fun emit(value: BoxSheetModel.FirmwareUpdate) {
        activity.renderFirmware(value)
    }
}
