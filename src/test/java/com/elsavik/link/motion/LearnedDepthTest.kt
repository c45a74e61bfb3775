/*
 * Checks that LearnedDepth.parse turns the box's learned-depth JSON into one entry per camera and
 * rotation, each with its lens, aspect, tiles and seen points, and that forCamera picks an entry
 * by camera and optional rotation.
 */
package com.elsavik.link.motion

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The `.conf`'s learned depth, keyed "camera|rotation", as the box writes it. */
@RunWith(RobolectricTestRunner::class)
class LearnedDepthTest {

    /**
     * Three entries: a full one for wide at 90, a main|0 whose only tile has footX but no footY,
     * and a camera-only main key with no tiles, a zero focal and no photo size.
     */
    private val depth = JSONObject("""
        {"wide|90":{"tiles":[{"footX":0.5,"footY":0.8,"height":0.2,"people":3,"input":320},
                             {"footX":0.3,"footY":0.7,"height":0.15,"people":1}],
                    "photo":[1920,1080],"camera":{"focal":0.7,"principal":[0.48,0.52],"up":[0,-0.9,-0.3]},
                    "seen":[[0.4,0.75,0.18]],"people":4,"learnedTiles":2,"updated":1700000000},
         "main|0":{"tiles":[{"footX":0.5}],"people":50},
         "main":{"tiles":[],"camera":{"focal":0,"principal":[0.4,0.4]},"people":9}}
    """.trimIndent())

    @Test fun readsEachSpotAndDropsAnUnreadableOne() {
        val all = LearnedDepth.parse(depth)
        // The entry whose tile lacks a foot is dropped whole.
        assertEquals(listOf("wide" to 90, "main" to 0), all.map { it.camera to it.rotation })
        val wide = all[0]
        assertEquals(LearnedDepth.Lens(0.7, 0.48, 0.52, listOf(0.0, -0.9, -0.3)), wide.lens)
        // Photo size 1920 by 1080 gives 1920/1080 = 16/9.
        assertEquals(16.0 / 9.0, wide.aspect, 1e-9)
        assertEquals(listOf(true, false), wide.places.map { it.used })
        assertEquals(LearnedDepth.Detail.LIGHT, LearnedDepth.detail(wide.places[0].input))
        // A seen triple becomes a Place with people 1 and no input.
        assertEquals(listOf(LearnedDepth.Place(0.4f, 0.75f, 0.18f, 1, null)), wide.seen)
        // No positive focal, no lens; no photo size, 4:3.
        assertNull(all[1].lens)
        assertEquals(4.0 / 3.0, all[1].aspect, 1e-9)
    }

    @Test fun forCameraTakesTheRotationWhenGiven() {
        val all = LearnedDepth.parse(depth)
        // With no rotation the main entry is found; asking wide for rotation 0 finds nothing,
        // because its only entry is at 90.
        assertEquals(9, LearnedDepth.forCamera(all, "main", null)?.people)
        assertNull(LearnedDepth.forCamera(all, "wide", 0))
    }
}
