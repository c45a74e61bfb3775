/*
 * Checks LogLine on a small threadtime dump: parse reads one record line, components lists the
 * sources, and filter keeps the records that match along with their wrapped lines. The dump mixes
 * a header line, dated records, a continuation line and an undated record. Plain JUnit runs this
 * class, with no Robolectric.
 */
package com.elsavik.link.box

import com.elsavik.link.box.LogLine.Level
import com.elsavik.link.box.LogLine.Parsed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Reading a box's `logcat -v threadtime` dump, and filtering it by level and source. */
class LogLineTest {

    private val dump = """
        --------- beginning of main
        2026-12-16 09:02:11.204  1234  1301 I SmsSendService: dispatch sms s1
        2026-12-16 09:02:11.950  1234  1302 D DeviceRouter: route wlan0 up
        2026-12-16 09:02:12.010  1234  1302 E DeviceRouter: connect failed
            java.net.SocketTimeoutException: timeout
        2026-12-16 09:02:13.500  1234  1301 W SmsSendService: retry 1/3
        09:02:14.000   812   812 F libc: Fatal signal 6 (SIGABRT)
    """.trimIndent()

    @Test fun parsesRecordsWithOrWithoutDateAndSkipsTheRest() {
        val lines = dump.lines()
        assertEquals(Parsed("2026-12-16", "09:02:11.204", Level.INFO, "SmsSendService", "dispatch sms s1"), LogLine.parse(lines[1]))
        // A record with no date is still read, with a null date, and its F level reads as ERROR.
        assertEquals(Parsed(null, "09:02:14.000", Level.ERROR, "libc", "Fatal signal 6 (SIGABRT)"), LogLine.parse(lines[6]))
        assertNull(LogLine.parse(lines[0]))
        // Neither the header line nor the indented continuation line is a record.
        assertNull(LogLine.parse(lines[4]))
        // Each source appears once, in the order it first appears in the dump.
        assertEquals(listOf("SmsSendService", "DeviceRouter", "libc"), LogLine.components(dump))
    }

    @Test fun filterKeepsRecordsAtOrAboveTheLevelFromTheSourceWithTheirWrappedLines() {
        val lines = dump.lines()
        // At WARN the E record is kept with its continuation line, followed by the W and F
        // records. Each kept line ends with "\n".
        assertEquals(listOf(lines[3], lines[4], lines[5], lines[6]).joinToString("") { it + "\n" },
            LogLine.filter(dump, Level.WARN))
        // Filtering by source also keeps the continuation line that follows that source's record.
        assertEquals(listOf(lines[2], lines[3], lines[4]).joinToString("") { it + "\n" },
            LogLine.filter(dump, component = "DeviceRouter"))
        // With no filter the dump itself is returned, the very same instance.
        assertSame(dump, LogLine.filter(dump))
    }
}
