package com.elsavik.link.recognition

import org.json.JSONObject

/**
 * Reads a [Depth] from its JSON block; `null` without a positive "input".
 * Non-positive optional counts read as `null`, a blank plan as "notLearned".
 */
fun depthOf(block: JSONObject): Depth? {
    // optInt gives 0 for a missing or non-numeric "input", so such a block reads as no Depth.
    val input = block.optInt("input").takeIf { it > 0 } ?: return null
    val plan = block.optString("plan").ifBlank { "notLearned" }
    return Depth(
        plan,
        input,
        block.optInt("window").takeIf { it > 0 },
        block.optInt("expectedPx").takeIf { it > 0 },
        block.optInt("depthSamples").takeIf { it > 0 }
    )
}
