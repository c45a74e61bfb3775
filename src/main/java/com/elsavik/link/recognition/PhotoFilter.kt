package com.elsavik.link.recognition

/**
 * The feed's filter. Origin filters answer from metadata alone; the category
 * filters need a verdict, so they can only keep what has been judged.
 */
enum class PhotoFilter(val label: String, val needsVerdict: Boolean) {
    ALL("All", false),
    DETECTIONS("Detections", false),
    TIMELAPSE("Timelapse", false),
    PEOPLE("People", true),
    VEHICLES("Vehicles", true),
    ANIMALS("Animals", true),
    MOVED("Moved", true);

    /** Whether [facts] belongs in the filtered feed, or `null` if not yet known. */
    fun keeps(facts: PhotoFacts.Facts?): Boolean? {
        // ALL keeps even unknown facts, so the unfiltered feed never waits for a fetch.
        if (this == ALL) return true
        // Null means undecided, not dropped; the caller has to read the facts first.
        if (facts == null) return null
        return when (this) {
            ALL -> true
            DETECTIONS -> facts.origin == PhotoFacts.Origin.DETECTION
            TIMELAPSE -> facts.origin == PhotoFacts.Origin.TIMELAPSE
            PEOPLE -> facts.recognition?.verdict == Verdict.PERSON
            // A vehicle that left counts as a vehicle too.
            VEHICLES -> facts.recognition?.verdict
                .let { it == Verdict.VEHICLE || it == Verdict.VEHICLE_LEFT }
            ANIMALS -> facts.recognition?.verdict == Verdict.ANIMAL
            MOVED -> facts.recognition?.movement?.verdict == "moved"
        }
    }

    /** The singular name of what the filter keeps. */
    val singular: String get() = when (this) {
        PEOPLE -> "Person"
        VEHICLES -> "Vehicle"
        ANIMALS -> "Animal"
        MOVED -> "Movement"
        DETECTIONS -> "Detection"
        TIMELAPSE -> "Timelapse"
        // ALL names its items as detections.
        ALL -> "Detection"
    }

    companion object {
        /**
         * Matches the constant name, not the label; a null or unknown name gives ALL.
         */
        fun of(name: String?): PhotoFilter = entries.find { it.name == name } ?: ALL
    }
}
