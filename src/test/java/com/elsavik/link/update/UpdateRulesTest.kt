/*
 * Checks the updater's decisions against fixed inputs. UpdateManifest.parse turns manifest JSON
 * into the release to offer: it resolves the archive address against the manifest's own URL,
 * normalises the signer digest, and throws IllegalArgumentException for manifests it cannot
 * install from. UpdateRules decides when a snooze ends, whether signer sets match, whether a
 * report answers the current session, and which version code a file name holds. Tests share only
 * the fixed URL and digest fields.
 */
package com.elsavik.link.update

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the updater decides: which release to offer, when to ask again, whose install report counts. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {

    private val at = "https://updates.example/dvbcam-link/manifest.json".toHttpUrl()
    /**
     * Sixty-four hex characters, the length of a SHA-256 digest in hex.
     */
    private val sha = "ab".repeat(32)

    /**
     * The extra text is placed after sha256 inside the braces, so it must start with a comma.
     */
    private fun manifest(extra: String) =
        UpdateManifest.parse("""{"product":"dvbcam-link","version":"2.4.0","versionCode":240,"size":1000,"sha256":"$sha"$extra}""", at)

    @Test fun manifestResolvesTheArtifactAndRefusesWhatCannotDriveAnInstall() {
        val m = manifest("")
        assertEquals("https://updates.example/dvbcam-link/2.4.0/app-release.apk", m.url.toString())
        // A relative url resolves against the manifest's directory, so "../" climbs out of
        // dvbcam-link.
        assertEquals("https://updates.example/apk/x.apk", manifest(""","url":"../apk/x.apk"""").url.toString())
        assertEquals("ab".repeat(32), manifest(""","signerSha256":"${"AB:".repeat(31)}AB"""").signerSha256)
        // The string "null" reads as no notes at all.
        assertNull(manifest(""","notes":"null"""").notes)
        assertTrue(m.isNewerThan(239))
        assertFalse(m.isNewerThan(240))

        for (bad in listOf(
            """{"product":"other","version":"1","versionCode":1,"size":1,"sha256":"$sha"}""",
            """{"product":"dvbcam-link","version":" ","versionCode":1,"size":1,"sha256":"$sha"}""",
            """{"product":"dvbcam-link","version":"1","size":1,"sha256":"$sha"}""",
            """{"product":"dvbcam-link","version":"1","versionCode":1,"size":0,"sha256":"$sha"}""",
            """{"product":"dvbcam-link","version":"1","versionCode":1,"size":1,"sha256":"abc"}""",
            "not json",
        )) {
            try {
                UpdateManifest.parse(bad, at)
                // AssertionError is not caught below, so an accepted bad manifest fails the test.
                throw AssertionError("accepted: $bad")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test fun laterQuietsOnlyThatVersionForSixHours() {
        val now = 1_000_000_000L
        // The snooze still holds one millisecond before SNOOZE_MS has passed and ends exactly at
        // SNOOZE_MS.
        assertTrue(UpdateRules.isSnoozed(240, now, 240, now + UpdateRules.SNOOZE_MS - 1))
        assertFalse(UpdateRules.isSnoozed(240, now, 240, now + UpdateRules.SNOOZE_MS))
        assertFalse(UpdateRules.isSnoozed(240, now, 241, now + 1))
        // a clock set back before the snooze does not keep it quiet
        assertFalse(UpdateRules.isSnoozed(240, now, 240, now - 1))
    }

    @Test fun signersAndSessions() {
        assertTrue(UpdateRules.signersCompatible(setOf("a", "b"), setOf("b")))
        assertFalse(UpdateRules.signersCompatible(setOf("a"), setOf("c")))
        // An empty first set accepts any signer.
        assertTrue(UpdateRules.signersCompatible(emptySet(), setOf("c")))
        assertTrue(UpdateRules.answersCurrentSession(7, 7))
        assertFalse(UpdateRules.answersCurrentSession(8, 7))
        // -1 does not match, even when both sides are -1.
        assertFalse(UpdateRules.answersCurrentSession(-1, -1))
        // The ".part" suffix of an unfinished download still yields 240.
        assertEquals(240L, UpdateRules.versionCodeOf(UpdateRules.apkName("2.4.0", 240) + ".part"))
        assertNull(UpdateRules.versionCodeOf("other-2.4.0-240.apk"))
    }
}
