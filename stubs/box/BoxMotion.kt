/*
 * Part of the box STAND-IN (see BoxStandIn): the motion side beyond its status, arm and schedule —
 * the test without capture (a reference first, then how far the scene moved since) and its frame,
 * the zone document's revision, the depth the box learned (carried in its .conf) and `reset depth`,
 * the detections it counts, and the photos it captures and sends, handed to [publish] (the Host
 * gives them to the backend stand-in).
 */
package stubs.box

import org.json.JSONArray
import org.json.JSONObject

class BoxMotion(private val box: BoxStandIn) {

    /** Where a photo the box sends goes: how it was asked ("local", "motion"…) and the camera it names. */
    var publish: ((source: String, camera: String?) -> Unit)? = null

    /** The depth the box learned of each camera spot, keyed "camera|rotation", as its .conf carries it. */
    var learnedDepth: JSONObject = JSONObject().put("wide|0", JSONObject()
        .put("tiles", JSONArray().put(JSONObject().put("footX", 0.5).put("footY", 0.8).put("height", 0.2).put("people", 3).put("input", 640)))
        .put("photo", JSONArray(listOf(1920, 1080))).put("people", 3).put("learnedTiles", 1).put("updated", 1765000000))

    /** Whether the firmware carries out `reset depth`; an older one takes it for a plain reset and keeps the depth. */
    var resetsDepth = true

    /** The last detection, as the status reports it; null: none yet. */
    var lastTrigger: JSONObject? = null

    /** The frame the test's reference was taken at; null: no test yet. */
    var reference: Long? = null
        private set

    /** Whether detection is on: armed, on a mission that detects. */
    val watching: Boolean get() = box.armed && box.config["mission"] in setOf("detection", "hybrid")

    /**
     * POST /motion/test: the first takes the reference; each next one scores how many frames the
     * scene moved since, against the sensitivity's threshold. Nothing is captured.
     */
    fun test(): JSONObject {
        val from = reference ?: run {
            reference = box.frames
            return JSONObject().put("mode", "spaced").put("verdict", "reference").put("motionCode", 0).put("score", 0)
                .put("referenceOnly", true)
        }
        val score = (box.frames - from).toInt()
        val moved = score >= (THRESHOLDS[box.config["motion_sensitivity"]] ?: 10)
        return JSONObject().put("mode", "spaced").put("verdict", if (moved) "motion" else "still")
            .put("motionCode", if (moved) 1 else 0).put("score", score)
    }

    /** Why the box refuses [value] as its motion_zones, or null: a document follows the revision it holds. */
    fun zonesRefusal(value: String): String? {
        if (value.isBlank()) return null
        val document = runCatching { JSONObject(value) }.getOrNull() ?: return "Invalid motion_zones"
        val held = runCatching { JSONObject(box.config["motion_zones"].orEmpty()).optInt("revision") }.getOrDefault(0)
        return if (document.optInt("revision") != held + 1) "Zones changed (revision ${document.optInt("revision")}, holds $held)" else null
    }

    /** What a command the box carried out does here: a capture that sends publishes a photo; `reset depth`. */
    fun carryOut(command: String) {
        val words = command.split(Regex("\\s+"))
        if (words[0] == "capture" && "send" in words) publish?.invoke("local", words.getOrNull(words.indexOf("camera") + 1)?.takeIf { "camera" in words })
        if (command == "reset depth" && resetsDepth) learnedDepth = JSONObject()
    }

    /**
     * The box sees motion in grid [zones] (1-12) with [score]: while it watches, the zones its
     * motion_zone_mask keeps make a trigger, which captures and sends as motion_capture says.
     */
    fun detect(zones: List<Int>, score: Int) {
        val mask = box.config["motion_zone_mask"]?.toIntOrNull() ?: 4095
        val positive = zones.filter { mask and (1 shl (it - 1)) != 0 }
        if (!watching || positive.isEmpty()) return
        box.triggersToday++
        lastTrigger = JSONObject().put("detected_ts", System.currentTimeMillis()).put("camera", camera())
            .put("positiveGridZones", JSONArray(positive)).put("score", score)
            .put("command", "capture image ${box.config["motion_capture"]} send")
        publish?.invoke("motion", camera())
    }

    /** The camera motion_capture names ("camera wide"). */
    private fun camera() = box.config["motion_capture"].orEmpty().substringAfter("camera ").substringBefore(' ')

    private companion object {
        /** How far the scene must move to count, by sensitivity. */
        val THRESHOLDS = mapOf("low" to 20, "standard" to 10, "high" to 5)
    }
}
