package com.elsavik.link.recognition

/**
 * The semantic verdict the trigger produced, with its display label.
 */
enum class Verdict(val label: String) {
    PERSON("Person"),
    VEHICLE("Vehicle"),
    PARKED_VEHICLE("Vehicle already there"),
    /**
     * decide never returns this value; lead still crops any vehicle for it.
     */
    VEHICLE_LEFT("Vehicle left"),
    ANIMAL("Animal"),
    GLOBAL_CHANGE("Global change"),
    LOW_LIGHT("Low light"),
    NOTHING("Nothing recognized"),
    NO_PROOF("No proof"),
}
