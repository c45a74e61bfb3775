package com.elsavik.link.motion

/**
 * The colour of an object's marker: one grey for parked objects, otherwise one per kind.
 */
object ObjectColours {
    fun of(kind: SceneModel.Mark.Kind, parked: Boolean): Int = when {
        // Parked is checked first, so a parked person or vehicle is still grey.
        parked -> 0xFFB0B0B0.toInt()
        kind == SceneModel.Mark.Kind.PERSON -> 0xFFFF5252.toInt()
        kind == SceneModel.Mark.Kind.VEHICLE -> 0xFF40C4FF.toInt()
        else -> 0xFF69F0AE.toInt()
    }
}
