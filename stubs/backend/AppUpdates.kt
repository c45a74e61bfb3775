/*
 * STAND-IN for the server that publishes Link's own updates (the `link.updates` setting, served on
 * the backend stand-in's address): the release manifest GET /dvbcam-link/manifest.json, the archive
 * it announces, GET /dvbcam-link/{version}/app-release.apk, and the same archive as
 * GET /dvbcam-link/latest.apk.
 *
 * The archive is of its own making: a zip holding a compiled (binary XML) AndroidManifest.xml that
 * names the app's package and the release's versionCode and versionName, which is what the phone's
 * package parser reads from it. It is not signed. The manifest's size and sha256 are computed from
 * the archive's bytes.
 */
package stubs.backend

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class AppUpdates {

    /** The published release, of the app's own package. */
    val version = "2.0.0"
    val versionCode = 200L
    private val notes = "Faster sign-in"
    private val packageName = "com.elsavik.link"

    /** When set, the archive is served with one byte changed, as a damaged transfer delivers it. */
    @Volatile var damaged = false

    /** The answer to GET [path], or null when the path is not one of the update files. */
    fun get(path: String): Pair<Int, Any>? = when (path) {
        "/dvbcam-link/manifest.json" -> 200 to manifest()
        "/dvbcam-link/$version/app-release.apk", "/dvbcam-link/latest.apk" ->
            200 to apk().also { if (damaged) it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        else -> null
    }

    /** The release manifest; the archive's address is left to the app (`{version}/app-release.apk`). */
    fun manifest(): JSONObject {
        val apk = apk()
        return JSONObject().put("product", "dvbcam-link").put("version", version).put("versionCode", versionCode)
            .put("size", apk.size).put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            .put("notes", notes)
    }

    /** The archive: a zip with the compiled manifest, the same bytes for the same release. */
    fun apk(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 315_532_800_000L })
            zip.write(binaryManifest())
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * `<manifest xmlns:android=… package=… android:versionCode=… android:versionName=…><application/></manifest>`
     * in Android's binary XML: a string pool, the resource ids of the two android attributes, then
     * the namespace and element chunks.
     */
    private fun binaryManifest(): ByteArray {
        val strings = listOf("versionCode", "versionName", "android", ANDROID, "package", "manifest", "application", packageName, version)
        fun index(s: String) = strings.indexOf(s)

        val pool = chunk(0x0001, 28) {
            val text = strings.map { s -> ByteBuffer.allocate(4 + 2 * s.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(s.length.toShort()).apply { s.forEach { putChar(it) } }.putShort(0).array() }
            putInt(strings.size).putInt(0).putInt(0).putInt(28 + 4 * strings.size).putInt(0)
            var offset = 0
            text.forEach { putInt(offset); offset += it.size }
            text.forEach { put(it) }
            while (position() % 4 != 0) put(0)
        }
        val ids = chunk(0x0180, 8) { putInt(0x0101021b).putInt(0x0101021c) }
        fun node(type: Int, body: ByteBuffer.() -> Unit) = chunk(type, 16) { putInt(1).putInt(-1); body() }
        fun attribute(b: ByteBuffer, ns: Int, name: String, raw: Int, type: Int, data: Int) =
            b.putInt(ns).putInt(index(name)).putInt(raw).putShort(8).put(0).put(type.toByte()).putInt(data)
        fun start(name: String, attributes: ByteBuffer.() -> Int) = node(0x0102) {
            val at = position()
            putInt(-1).putInt(index(name)).putShort(20).putShort(20).putShort(0).putShort(0).putShort(0).putShort(0)
            putShort(at + 12, attributes().toShort())
        }
        fun end(name: String) = node(0x0103) { putInt(-1).putInt(index(name)) }

        val body = listOf(
            pool, ids,
            node(0x0100) { putInt(index("android")).putInt(index(ANDROID)) },
            start("manifest") {
                attribute(this, index(ANDROID), "versionCode", -1, 0x10, versionCode.toInt())
                attribute(this, index(ANDROID), "versionName", index(version), 0x03, index(version))
                attribute(this, -1, "package", index(packageName), 0x03, index(packageName))
                3
            },
            start("application") { 0 },
            end("application"), end("manifest"),
            node(0x0101) { putInt(index("android")).putInt(index(ANDROID)) },
        )
        return chunk(0x0003, 8) { body.forEach { put(it) } }
    }

    /** One chunk: type, header size, total size, then what [body] writes. */
    private fun chunk(type: Int, headerSize: Int, body: ByteBuffer.() -> Unit): ByteArray {
        val b = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(type.toShort()).putShort(headerSize.toShort()).putInt(0)
        b.body()
        b.putInt(4, b.position())
        return b.array().copyOf(b.position())
    }

    private companion object {
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
