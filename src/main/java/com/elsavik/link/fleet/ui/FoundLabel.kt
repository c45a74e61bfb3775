package com.elsavik.link.fleet.ui

import com.elsavik.link.recognition.Found
import com.elsavik.link.recognition.ObjectKind

private fun foundLabel(f: Found): CharSequence {
    val name = ObjectKind.name(f.cocoClass)
    // Confidence is a fraction, so 0.874 rounds to "87%".
    val pct = "${Math.round(f.confidence * 100)}%"
    val seen = if (f.parked) " (already there)" else ""
    return "• $name $pct$seen"
}
