/*
 * Records a command's text, optional status and send time for FleetBox.lastCommand.
 */
package com.elsavik.link.fleet

data class FleetCommand(
    val text: String,
    val status: String?,
    val sentAt: Long,
)
