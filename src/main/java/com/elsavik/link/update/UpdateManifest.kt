package com.elsavik.link.update

import okhttp3.HttpUrl
import org.json.JSONObject

/**
 * The release manifest, as published next to the artifact:
 *
 *   { "product":"dvbcam-link", "version":"…",
 *     "versionCode": …, "url":"…/app-release.apk",
 *     "size": …, "sha256":"…",
 *     "signerSha256": "…", "notes": "…" }
 *
 * version is carried by the manifest, never by anything derived from
 * the APK itself. The url may be relative to the manifest; it is
 * resolved against the manifest's own URL, so nobody needs to know
 * the hostname to use this class.
 */
data class UpdateManifest(
    val version: String,
    val versionCode: Long,
    val url: HttpUrl,
    val size: Long,
    val sha256: String,
    /** Expected release signer; null when the manifest names none. */
    val signerSha256: String?,
    val notes: String?,
) {
    /**
     * Is this release newer than that build? Only a strictly higher
     * versionCode counts; an equal or lower one is not offered.
     */
    fun isNewerThan(installedVersionCode: Long): Boolean =
        versionCode > installedVersionCode

    companion object {
        const val PRODUCT = "dvbcam-link"

        private val HEX64 = Regex("[0-9a-f]{64}")

        /**
         * `manifestUrl` is the URL the manifest was fetched from; relative artifact
         * URLs resolve against IT.
         *
         * @throws IllegalArgumentException on anything that cannot be trusted
         *   to drive an install.
         */
        fun parse(json: String, manifestUrl: HttpUrl): UpdateManifest {
            val root = try {
                JSONObject(json)
            } catch (e: Exception) {
                throw IllegalArgumentException("manifest is not JSON")
            }

            fun str(key: String): String? {
                val v = root.optString(key, "")
                return v.takeIf { it.isNotBlank() }
            }

            val product = root.optString("product", "")
            require(product == PRODUCT) {
                "manifest is for '$product', not $PRODUCT"
            }

            val version = str("version")?.trim()
            require(!version.isNullOrEmpty()) { "manifest has no version" }

            val versionCode = root.optLong("versionCode", -1L)
            require(versionCode > 0) { "manifest has no versionCode" }

            // `url` may be relative, or absent (then derive from the version).
            // Resolve AGAINST the manifest's own URL.
            val rawUrl = str("url")?.trim()
            val target = rawUrl ?: "$version/${root.optString("artifact").ifEmpty { "app-release.apk" }}"
            val resolved = manifestUrl.resolve(target)
            require(resolved != null) { "manifest url unusable: $target" }

            val size = root.optLong("size", -1L)
            require(size > 0) { "manifest has no size" }

            val sha256 = hex(str("sha256") ?: "")
            require(HEX64.matches(sha256)) { "manifest sha256 malformed" }

            val signer = str("signerSha256")?.let { hex(it) }
            require(signer == null || HEX64.matches(signer)) { "manifest signerSha256 malformed" }

            return UpdateManifest(
                version = version,
                versionCode = versionCode,
                url = resolved,
                size = size,
                sha256 = sha256,
                signerSha256 = signer,
                notes = str("notes")?.trim()?.takeIf { it.isNotEmpty() && it != "null" },
            )
        }

        /** Normalizes a hex digest: trimmed, colons removed, lowercase. */
        fun hex(s: String): String =
            s.trim().replace(":", "").lowercase()
    }
}
