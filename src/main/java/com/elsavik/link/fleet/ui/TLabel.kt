package com.elsavik.link.fleet.ui

/** Etiqueta "T-N" de una caja. */
internal fun tLabel(n: Int): CharSequence = "T-$n"
