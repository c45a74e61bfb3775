/*
 * Checks CommandVocabulary's three look-ups: completion of a typed line into candidate Commands,
 * the disruptive test on a whole command line, and configKey, which gives an entry with a category
 * for a known key and null otherwise.
 */
package com.elsavik.link.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Completion, the disruptive check and the config key look-up. */
class CommandVocabularyTest {

    @Test fun completesTheCommandThenItsWords() {
        // Input of spaces only yields the whole COMMANDS list, and leading spaces are ignored, so
        // "  res" is matched as "res".
        assertEquals(CommandVocabulary.COMMANDS, CommandVocabulary.complete("  "))
        assertEquals(listOf("reset logs", "reset task", "reset conf", "reset depth"),
            CommandVocabulary.complete("  res").map { it.name })
        // Later words are named with the whole text so far.
        val families = CommandVocabulary.complete("capture ")
        assertEquals(listOf("capture image", "capture burst", "capture video"), families.map { it.name })
        assertTrue(families.all { it.kind == CommandVocabulary.Kind.REQUIRED })
        assertEquals(listOf("set conf motion_adaptive = off", "set conf motion_adaptive = on"),
            CommandVocabulary.complete("set conf motion_adaptive = o").map { it.name })
        // A command that takes no further words offers nothing once a space follows it.
        assertEquals(emptyList<CommandVocabulary.Command>(), CommandVocabulary.complete("reboot "))
    }

    @Test fun disruptiveWhateverTheSpacingAndCase() {
        // Runs of spaces and capital letters do not change the verdict.
        assertTrue(CommandVocabulary.isDisruptive("  Update   core force 5.4.23 "))
        assertFalse(CommandVocabulary.isDisruptive(" send  stat"))
    }

    @Test fun configKeyFindsOnlyKnownKeys() {
        assertEquals("motion", CommandVocabulary.configKey("motion_daily_quota")?.category)
        assertNull(CommandVocabulary.configKey("api_host"))
    }
}
