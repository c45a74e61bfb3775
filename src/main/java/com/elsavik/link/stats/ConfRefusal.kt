package com.elsavik.link.stats

/** A command that was refused, with the reason given. */
data class ConfRefusal(val command: String, val reason: String)
