package com.elsavik.link.motion

import org.json.JSONObject

/**
 * The room the box worked out for one trigger, as its recognition block's `scene` reports it:
 * the lens, the photo's shape, the pose of the camera over the floor and the people's feet on
 * it.
 */
data class BoxScene(
    val lens: LearnedDepth.Lens,
    /** Width / height of the photo, or 4:3 when its size is not given. */
    val aspect: Double,
    val pose: SceneModel.Pose,
    val grounds: List<SceneModel.Ground>,
    /** People the scene was learned from. */
    val people: Int,
    /** Where the pitch and roll came from: "accelerometer", or the people. */
    val tilt: String,
) {
    companion object {
        /**
         * Reads the `scene` object: `camera` {focal, principal[2]} as in the learned depth,
         * `photo` [w, h], `pose` {pitch, roll (radians), ground (metres along up, below the
         * camera), agreeing}, `grounds` [{x, y, elevation, distance, people}], `people` and
         * `tilt`. Null without a positive focal or a complete pose, or when a ground lacks a
         * field.
         */
        fun parse(json: JSONObject): BoxScene? = runCatching {
            val camera = json.getJSONObject("camera").takeIf { it.optDouble("focal", 0.0) > 0 }
                ?: return null
            val principal = camera.optJSONArray("principal")
            val photo = json.optJSONArray("photo")
            val width = photo?.optInt(0) ?: 0
            val height = photo?.optInt(1) ?: 0
            val pose = json.getJSONObject("pose")
            val grounds = json.optJSONArray("grounds")
            BoxScene(
                lens = LearnedDepth.Lens(
                    camera.getDouble("focal"),
                    principal?.optDouble(0, 0.5) ?: 0.5,
                    principal?.optDouble(1, 0.5) ?: 0.5,
                ),
                aspect = if (width > 0 && height > 0) width.toDouble() / height else 4.0 / 3.0,
                pose = SceneModel.Pose(
                    pose.getDouble("pitch"),
                    pose.getDouble("roll"),
                    pose.getDouble("ground"),
                    pose.getDouble("agreeing"),
                ),
                grounds = (0 until (grounds?.length() ?: 0)).map { i ->
                    val g = grounds!!.getJSONObject(i)
                    SceneModel.Ground(
                        g.getDouble("x"),
                        g.getDouble("y"),
                        g.getDouble("elevation"),
                        g.getDouble("distance"),
                        g.getInt("people"),
                    )
                },
                people = json.optInt("people"),
                tilt = json.optString("tilt"),
            )
        }.getOrNull()
    }
}
