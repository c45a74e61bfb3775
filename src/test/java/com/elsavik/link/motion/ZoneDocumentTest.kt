/*
 * Tests for the zones document the box keeps, the `set zones` command made from it, and the checks
 * that refuse a drawing. `parse`, `commandFor` and `sameZones` read a JSON zones document, and
 * `build` writes one from drawn `ZonePolygon`s. The round-trip test feeds the text from `build`
 * back through `parse`, `commandFor` and `sameZones`. `problems` and `command` check drawings
 * before anything is sent: `problems` returns messages, and `command` throws.
 */
package com.elsavik.link.motion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The zones document the box keeps, the `set zones` command made from it, and refused drawings. */
@RunWith(RobolectricTestRunner::class)
class ZoneDocumentTest {

    /**
     * One camera document with three zones: an include zone with an unknown watch, an exclude zone
     * with no points, and a night include zone with four points.
     */
    private val boxDocument = """
        {"camera":"wide","rotation":0,"version":1,"revision":3,"zones":[
          {"id":"a","name":"Gate","kind":"include","when":"dusk","points":[[0.1,0.2],[0.5,0.2],[0.5,0.6]]},
          {"id":"x","kind":"exclude"},
          {"id":"b","kind":"include","when":"night","points":[[0.6,0.6],[0.9,0.6],[0.9,0.9],[0.6,0.9]]}]}
    """.trimIndent()

    @Test fun theBoxDocumentBecomesTheCommand() {
        // The unknown watch reads as all and goes bare; the exclude zone is only counted.
        assertEquals(
            "set zones wide 100,200 500,200 500,600 / night 600,600 900,600 900,900 600,900",
            ZoneDocument.commandFor(boxDocument),
        )
        // The exclude zone produces no command part, but `excluded` still counts it.
        assertEquals(1, ZoneDocument.parse(boxDocument)!!.excluded)
        // With no document at all, the command clears the zones.
        assertEquals("set zones none", ZoneDocument.commandFor(null))
        // A document whose only zone has no points also gives the clearing command.
        assertEquals("set zones none", ZoneDocument.commandFor("{\"zones\":[{\"id\":\"a\"}]}"))
    }

    @Test fun aBuiltDocumentParsesBackToTheSameZones() {
        // The first vertex has a fifth decimal, and the last one lies below the photo (y 1.2), so
        // both rounding and clamping are exercised.
        val drawn = ZonePolygon(
            points = mutableListOf(ZonePoint(0.12344f, 0.2f), ZonePoint(0.8f, 0.2f), ZonePoint(0.5f, 1.2f)),
            watch = "day",
        )
        // The revision passed in is 3, and the parsed document reads 4, so `build` stores one more
        // than the revision it is given.
        val built = ZoneDocument.build("main", 90, 3, listOf(drawn)).toString()
        val parsed = ZoneDocument.parse(built)!!
        assertEquals(listOf(4, 90), listOf(parsed.revision, parsed.rotation))
        // A zone with no name is named by its 1-based position.
        assertEquals("Zone 1", parsed.zones.single().name)
        // The polygon's own id is written into the document unchanged.
        assertEquals(drawn.id, parsed.zones.single().id)
        // Rounded to 4 decimals and clamped into the photo.
        assertEquals(listOf(ZonePoint(0.1234f, 0.2f), ZonePoint(0.8f, 0.2f), ZonePoint(0.5f, 1f)), parsed.zones.single().points)
        // Coordinates become thousandths in the command: 0.1234 gives 123, and the clamped 1.0
        // gives 1000.
        assertEquals("set zones main day 123,200 800,200 500,1000", ZoneDocument.commandFor(built))
        // The revision and the names do not count; the vertices do.
        assertTrue(ZoneDocument.sameZones(built, built.replace("\"revision\":4", "\"revision\":9").replace("Zone 1", "Yard")))
        // The box document has different vertices, so it is not the same set of zones.
        assertFalse(ZoneDocument.sameZones(built, boxDocument))
    }

    @Test fun refusedDrawingsAreNamedAndNotSent() {
        // Builds a polygon from flat x,y pairs, so `zone()` with no arguments is a polygon with no
        // vertices.
        fun zone(vararg xy: Float) = ZonePolygon(points = xy.toList().chunked(2) { ZonePoint(it[0], it[1]) }.toMutableList())
        // A single empty polygon is reported as nothing drawn, not as a zone with too few
        // vertices.
        assertEquals(listOf("No zone drawn."), ZoneDocument.problems(listOf(zone())))
        // Messages name zones by position. The second zone's edges from (0,0) to (1,1) and from
        // (1,0) to (0,0.5) meet at x = 1/3, so it crosses itself.
        assertEquals(
            listOf("Zone 1 needs at least three vertices.", "Zone 2 crosses itself."),
            ZoneDocument.problems(listOf(zone(0f, 0f, 1f, 1f), zone(0f, 0f, 1f, 1f, 1f, 0f, 0f, 0.5f))),
        )
        try {
            // The first two vertices coincide, so `command` throws `IllegalArgumentException` and
            // the `fail` is never reached. `fail` throws an `AssertionError`, which this catch
            // does not take.
            ZoneDocument.command("wide", listOf(zone(0.1f, 0.1f, 0.1f, 0.1f, 0.5f, 0.5f)))
            fail("sent")
        } catch (e: IllegalArgumentException) {
            assertEquals("The outline has two vertices on top of each other.", e.message)
        }
    }
}
