package com.elsavik.link.box

import com.elsavik.link.config.CommandChannel

import kotlinx.coroutines.flow.update

/** Marks the refresh as waiting for the box to answer the [commands] sent at the given time. */
internal fun BoxSheetModel.refreshWaiting(
    ch: CommandChannel.Channel,
    commands: List<String>,
): suspend (Long) -> Unit = { sentAt ->
    _state.update { it.copy(refresh = BoxSheetModel.Refresh.Waiting(sentAt, ch, commands)) }
}
