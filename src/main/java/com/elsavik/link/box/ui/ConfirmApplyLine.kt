package com.elsavik.link.box.ui

/** Indents each command line in the apply confirmation message. */
private val ConfirmApplyLine: (String) -> CharSequence = { "  $it" }
