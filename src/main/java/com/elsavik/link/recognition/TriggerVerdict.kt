package com.elsavik.link.recognition

/**
 * Pure decision logic for the trigger pipeline, separated from file/ML I/O so
 * the precedence and "lead object" rules can be tested on their own. Rules in
 * order:
 *
 *  - GLOBAL_CHANGE when the caller reports a global change.
 *  - PERSON > VEHICLE > parked-vehicle > ANIMAL > NOTHING.
 */
object TriggerVerdict {

    /**
     * Decide the verdict from the per-frame detections that survived filtering.
     * No NO_PROOF / LOW_LIGHT here — those are produced elsewhere.
     */
    fun decide(
        globalChange: Boolean,
        relevant: List<Found>,
    ): Verdict {
        val vehicles = relevant.filter { it.kind == ObjectKind.VEHICLE }
        return when {
            // A global change wins even when a person is detected.
            globalChange -> Verdict.GLOBAL_CHANGE
            relevant.any { it.kind == ObjectKind.PERSON } -> Verdict.PERSON
            // One moving vehicle outranks any number of parked ones, so a mix yields VEHICLE.
            vehicles.any { !it.parked } -> Verdict.VEHICLE
            // Only parked vehicles remain.
            vehicles.isNotEmpty() -> Verdict.PARKED_VEHICLE
            relevant.any { it.kind == ObjectKind.ANIMAL } -> Verdict.ANIMAL
            else -> Verdict.NOTHING
        }
    }

    /**
     * The object to hero-crop: the highest-confidence detection of the
     * verdict's kind, taken from the *selected* detections when there are any,
     * and only non-parked vehicles for VEHICLE. Null for verdicts without a
     * lead object (global change, nothing, low light, no proof).
     */
    fun lead(verdict: Verdict, found: List<Found>): Found? {
        // When any detection is selected, only selected ones count, so a selection lacking the
        // verdict's kind yields null rather than falling back to all.
        val pool = found.filter { it.selected }.ifEmpty { found }
        return when (verdict) {
            Verdict.PERSON ->
                pool.filter { it.kind == ObjectKind.PERSON }.maxByOrNull { it.confidence }
            Verdict.VEHICLE ->
                pool.filter { it.kind == ObjectKind.VEHICLE && !it.parked }.maxByOrNull { it.confidence }
            // Parked and moving vehicles both qualify here.
            Verdict.PARKED_VEHICLE, Verdict.VEHICLE_LEFT ->
                pool.filter { it.kind == ObjectKind.VEHICLE }.maxByOrNull { it.confidence }
            Verdict.ANIMAL ->
                pool.filter { it.kind == ObjectKind.ANIMAL }.maxByOrNull { it.confidence }
            else -> null
        }
    }
}
