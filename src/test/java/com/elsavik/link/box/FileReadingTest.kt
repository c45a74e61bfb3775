/*
 * Checks FileReading.of, which picks how a box's file is shown from the file's name and content. A
 * .tasks file becomes a section with one described row per non-blank line. A .stats document is
 * unwrapped from its outer object and folded into Section and Field rows, with a depth for each
 * nesting level. Text that cannot be read as such a document, and plain text, come back with no
 * rows and the raw text.
 */
package com.elsavik.link.box

import com.elsavik.link.box.FileReading.Reading
import com.elsavik.link.box.FileReading.Row.Field
import com.elsavik.link.box.FileReading.Row.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How a box's file is shown: a schedule, folded document rows, or the text as it is. */
@RunWith(RobolectricTestRunner::class)
class FileReadingTest {

    @Test fun tasksFileBecomesADescribedSchedule() {
        val tasks = """
            # timelapse, working hours
            */30 8-17 * * 1-5 capture photo camera main keep
            0 3 * * * send stat
            @reboot send stat
        """.trimIndent()
        // All four non-blank lines are counted: the comment becomes a Comment row, each readable
        // cron line is described and then followed by its five fields, and the @reboot line is
        // listed as unreadable.
        assertEquals(listOf(
            Section("4 scheduled task(s)", 0),
            Field("Comment", "timelapse, working hours", 1),
            Field("capture photo camera main keep", "every 30 min, 08:00–17:59, Mon–Fri · */30 8-17 * * 1-5", 1),
            Field("send stat", "daily at 03:00 · 0 3 * * *", 1),
            Field("Unreadable line", "@reboot send stat", 1),
        ), FileReading.of("T-4711.tasks", tasks).rows)
        // A file with only a blank line gives one top-level row saying the box runs nothing on its
        // own.
        assertEquals(listOf(Field("Schedule", "empty — this box runs nothing on its own", 0)),
            FileReading.of("T-4711.tasks", "\n").rows)
    }

    @Test fun documentIsUnwrappedAndFoldedIntoRows() {
        val stats = """
            {"stats": {
              "boxId": "T-4711",
              "generatedAt": "2026-12-16T09:02:11+01:00",
              "info": {
                "core": {"firmwareVersion": "5.4.23", "wifiRssi": -61},
                "pwbe": {"firmwareVersion": "1.9.1", "temp_c": 4.5}
              },
              "charging": false,
              "lastError": null,
              "cameras": [{"id": "main", "iso": 400}],
              "gridZones": [5, 6],
              "alerts": []
            }}
        """.trimIndent()
        // The outer "stats" object is unwrapped, so boxId becomes the first top-level row.
        val reading = FileReading.of("T-4711.stats", stats)
        // As shown: false becomes "no", null becomes "—", an empty array becomes "none", a number
        // array is joined with ", ", and the "T" in the timestamp becomes a space. An array of
        // objects becomes a counted section with one "#n" section per element, each one level
        // deeper.
        assertEquals(listOf(
            Field("Box ID", "T-4711", 0),
            Field("Generated at", "2026-12-16 09:02:11+01:00", 0),
            Field("Charging", "no", 0),
            Field("Last error", "—", 0),
            Section("Info", 0),
            Section("Core", 1), Field("Firmware version", "5.4.23", 2), Field("Wi-Fi RSSI", "-61", 2),
            Section("PW-BE", 1), Field("Firmware version", "1.9.1", 2), Field("Temp °C", "4.5", 2),
            Section("Cameras (1)", 0), Section("#1", 1), Field("ID", "main", 2), Field("ISO", "400", 2),
            Field("Grid zones", "5, 6", 0),
            Field("Alerts", "none", 0),
        ), reading.rows)
        assertTrue(reading.foldable)
    }

    @Test fun brokenDocumentAndPlainTextStayRaw() {
        val cut = "{\"stats\": {\"boxId\": \"T-47"
        // A .stats file cut short keeps its raw text, and gets a message saying it could not be
        // read as a document.
        assertEquals(Reading(emptyList(), cut, "This file says it is a document but could not be read as one."),
            FileReading.of("T-4711.stats", cut))
        val log = "12-16 09:02:11.204  1234  1301 I SmsSendService: dispatch sms s1\n"
        // A .log file is kept as raw text with no message.
        assertEquals(Reading(emptyList(), log), FileReading.of("T-4711.log", log))
    }
}
