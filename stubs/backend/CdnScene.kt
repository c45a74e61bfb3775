/*
 * Part of the backend STAND-IN (see BackendStandIn and Cdn): the `scene` a box adds to a
 * detection's recognition block, in the shape motion/BoxScene.parse reads. The box's lens is
 * FOCAL with its principal point at the centre, its accelerometer reads PITCH down and no roll;
 * the one ground is where the first object found stands, worked out from its frame on the photo
 * as a person PERSON_M tall standing along up (the camera's height follows from it). An object
 * whose frame reaches the photo's bottom has its feet cut off: the box gives no scene then.
 */
package stubs.backend

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object CdnScene {

    private const val FOCAL = 0.7
    private const val PITCH = 0.35
    private const val PERSON_M = 1.7

    /** Adds the scene to the recognition [block] of [photo] (its width and height), unless the object's feet are cut off. */
    fun add(block: JSONObject, photo: JSONObject) {
        val box = block.optJSONArray("objects")?.optJSONObject(0)?.optJSONArray("box") ?: return
        val (left, top, right, bottom) = (0 until 4).map { box.getDouble(it) }
        if (bottom >= 1.0) return
        val aspect = photo.getDouble("width") / photo.getDouble("height")
        // Camera coordinates (y down) on the ray's z = 1 scale: the feet's ray and the head's row.
        val x = ((left + right) / 2 - 0.5) / FOCAL
        val y = (bottom - 0.5) / aspect / FOCAL
        val head = (top - 0.5) / aspect / FOCAL
        val up = doubleArrayOf(0.0, -cos(PITCH), -sin(PITCH))
        // The depth at which a body PERSON_M tall along up spans the feet and the head rows.
        val depth = PERSON_M * (up[2] * head - up[1]) / (y - head)
        val elevation = depth * (y * up[1] + up[2])
        block.put("scene", JSONObject()
            .put("camera", JSONObject().put("focal", FOCAL).put("principal", JSONArray(listOf(0.5, 0.5))))
            .put("photo", JSONArray(listOf(photo.getInt("width"), photo.getInt("height"))))
            .put("pose", JSONObject().put("pitch", PITCH).put("roll", 0.0).put("ground", elevation).put("agreeing", 1.0))
            .put("grounds", JSONArray().put(JSONObject().put("x", (left + right) / 2).put("y", bottom)
                .put("elevation", elevation).put("distance", depth * hypot(x, 1.0)).put("people", 1)))
            .put("people", 1)
            .put("tilt", "accelerometer"))
    }
}
