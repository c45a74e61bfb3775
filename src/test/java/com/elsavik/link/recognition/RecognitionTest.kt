/*
 * Tests reading the box's recognition block into a `Recognition` and its cached JSON copy.
 * `fromBox` takes a photo hash, the block and the photo size, and yields the verdict, the kinds
 * found, tracks, caption and an optional `SceneModel`. `fromJson` must give back the same values
 * from the output of `toJson`. A block with no usable objects reads as null, while a scene without
 * a pose only drops the scene.
 */
package com.elsavik.link.recognition

import com.elsavik.link.motion.SceneModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The box's recognition block, as it writes it into a photo's metadata, and its cached copy. */
@RunWith(RobolectricTestRunner::class)
class RecognitionTest {

    /**
     * Scene with lens, photo size, pose, one ground patch, a people count and a tilt source; it is
     * spliced into the block below.
     */
    private val scene = """
        {"camera":{"focal":0.7,"principal":[0.5,0.48]},"photo":[1920,1080],
         "pose":{"pitch":0.21,"roll":-0.01,"ground":-3.2,"agreeing":0.8},
         "grounds":[{"x":0.4,"y":0.8,"elevation":-3.1,"distance":9.5,"people":3}],
         "people":12,"tilt":"accelerometer"}
    """.trimIndent()

    /**
     * Block with three objects (a person with a distance and size, a car marked known and not
     * selected, and a kite), a blurred head, a plate, and one track whose middle point has a
     * one-number box.
     */
    private val block = JSONObject("""
        {"reason":"moved","model":"yolo11n","accelerator":"npu","ev100":7.5,"minConfidence":0.35,"coverage":0.12,
         "objects":[{"class":"person","confidence":0.874,"box":[0.1,0.2,0.3,0.9],"distance":12.5,"size":[0.5,1.8]},
                    {"class":"car","confidence":0.9,"box":[0.5,0.5,0.9,0.8],"vehicle":"known","selected":false},
                    {"class":"kite","confidence":0.9,"box":[0,0,0.1,0.1]}],
         "blur":{"heads":[[0.1,0.2,0.2,0.3]]},
         "plateReading":{"plates":[{"text":"AB-123-CD"}]},
         "track":{"verdict":"moved","objects":[{"class":"person","verdict":"coherent","speed":1.4,"path":6.2,
                  "points":[{"t":0,"box":[0.1,0.2,0.3,0.9]},{"t":500,"box":[0.2]},{"t":1000,"box":[0.15,0.2,0.35,0.9]}]}]},
         "scene":$scene}
    """.trimIndent())

    @Test fun readsTheBoxBlock() {
        val r = Recognition.fromBox("h1", block, 1920, 1080)!!
        // "moved" is decided again from the selected objects; the kite is no class the app knows.
        assertEquals(Verdict.PERSON, r.verdict)
        // The kite is dropped. The car, known and not selected, reads as a parked vehicle.
        assertEquals(listOf(ObjectKind.PERSON to false, ObjectKind.VEHICLE to true), r.found.map { it.kind to it.parked })
        // The height is the second number of the object's `size`.
        assertEquals(1.8, r.found[0].heightM!!, 0.0)
        // Model and accelerator are joined with a middle dot.
        assertEquals("yolo11n · npu", r.model)
        // The point with a short box is dropped.
        assertEquals(listOf(0L, 1000L), r.tracks.single().points.map { it.tMs })
        // The caption counts the blurred heads, names the top object with its confidence (0.874
        // gives 87%), and adds the track verdict and speed.
        assertEquals("Box AI · 1 face blurred · Person · 87% · moved 1.4 m/s", r.caption)
        val box = r.scene!!
        assertEquals(0.7, box.lens.focal, 0.0)
        // The aspect comes from the scene's photo size, 1920 / 1080.
        assertEquals(16.0 / 9.0, box.aspect, 1e-9)
        // Height is the ground level with its sign flipped: -3.2 gives 3.2.
        assertEquals(3.2, box.pose.height, 0.0)
        assertEquals(listOf(SceneModel.Ground(0.4, 0.8, -3.1, 9.5, 3)), box.grounds)
        // The people count and the tilt source are read as they are.
        assertEquals(12 to "accelerometer", box.people to box.tilt)
    }

    @Test fun anUnreadableBlockOrSceneReadsAsNone() {
        // A block with an empty object list and no other fields gives no recognition.
        assertNull(Recognition.fromBox("h1", JSONObject("{\"objects\":[]}"), 1920, 1080))
        // A scene without a pose is no scene; the rest of the block still reads.
        val withoutPose = JSONObject(block.toString()).put("scene", JSONObject(scene).apply { remove("pose") })
        val r = Recognition.fromBox("h1", withoutPose, 1920, 1080)!!
        assertEquals(Verdict.PERSON, r.verdict)
        assertNull(r.scene)
    }

    @Test fun theCachedCopyReadsBackWhatWasShown() {
        val r = Recognition.fromBox("h1", block, 1920, 1080)!!
        // The cached copy goes through text, as it would when stored.
        val back = Recognition.fromJson(JSONObject(r.toJson().toString()))
        assertEquals(r.caption, back.caption)
        assertEquals(r.found, back.found)
        assertEquals(r.tracks, back.tracks)
        assertEquals(r.scene, back.scene)
        // A copy made from a box block keeps "box" as its source.
        assertEquals("box", back.source)
    }
}
