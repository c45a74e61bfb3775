package com.elsavik.link.box.ui

/**
 * collect suspends until the flow ends, so each collector needs its own coroutine.
 */
internal suspend fun collectFirmware(activity: BoxDetailActivity) {
    activity.model.firmware.collect(FirmwareUpdateCollector(activity))
}

internal suspend fun collectState(activity: BoxDetailActivity) {
    activity.model.state.collect(StateCollector(activity))
}
