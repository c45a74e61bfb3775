/*
 * Part of the STAND-IN for a camera box (see BoxStandIn): the photos it holds, by folder ("pending":
 * waiting to go, "sent": gone but kept), in memory. GET /photos gives each folder's count, bytes
 * and oldest/newest times (ms); GET /photos/last?folder= the folder's newest photo, a JPEG it makes,
 * with X-Filename and X-Timestamp (404 when the folder is empty); POST /photos/delete {folder, box}
 * deletes the folder's photos when box is this box's number, answering {deleted, failed, remaining}.
 */
package stubs.box

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject

class BoxPhotos(private val tNumber: Int) {

    /** One photo on the box: its file name, when it was taken, its size in bytes. */
    class Photo(val name: String, val takenAt: Instant, val bytes: Long)

    /** The folders, each oldest first. */
    val folders = linkedMapOf(
        "pending" to mutableListOf(photo(Duration.ofMinutes(50)), photo(Duration.ofMinutes(10))),
        "sent" to mutableListOf(photo(Duration.ofHours(26)), photo(Duration.ofHours(24)), photo(Duration.ofHours(22))),
    )

    private fun photo(ago: Duration): Photo {
        val at = Instant.now().minus(ago)
        return Photo("T${tNumber}_${NAME_TIME.format(at)}.jpg", at, 2_900_000L + at.epochSecond % 400_000)
    }

    /** The answer to a /photos route, or null when [path] is none of them. */
    internal fun route(method: String, path: String, query: Map<String, String>, body: JSONObject): Pair<Int, Any>? = synchronized(this) {
        when {
            method == "GET" && path == "/photos" -> 200 to JSONObject().apply {
                for ((folder, photos) in folders) put(folder, JSONObject().put("count", photos.size).put("bytes", photos.sumOf { it.bytes })
                    .put("oldest", photos.firstOrNull()?.takenAt?.toEpochMilli() ?: 0).put("newest", photos.lastOrNull()?.takenAt?.toEpochMilli() ?: 0))
            }
            method == "GET" && path == "/photos/last" -> {
                val photo = folders[query["folder"] ?: "pending"]?.lastOrNull()
                    ?: return 404 to JSONObject().put("error", "not_found").put("detail", "no photo")
                200 to BoxStandIn.RawAnswer(jpeg(photo), mapOf("X-Filename" to photo.name, "X-Timestamp" to "${photo.takenAt.toEpochMilli()}"))
            }
            method == "POST" && path == "/photos/delete" -> {
                val photos = folders[body.getString("folder")] ?: return 404 to JSONObject().put("error", "not_found").put("detail", body.getString("folder"))
                val deleted = if (body.optString("box") == "$tNumber") photos.size.also { photos.clear() } else 0
                200 to JSONObject().put("deleted", deleted).put("failed", 0).put("remaining", photos.size)
            }
            else -> null
        }
    }

    /** A small picture of the photo: a gradient shaded by the minute it was taken. */
    private fun jpeg(photo: Photo): ByteArray {
        val image = java.awt.image.BufferedImage(160, 90, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val shade = (photo.takenAt.epochSecond / 60 % 64).toInt()
        for (y in 0 until image.height) for (x in 0 until image.width) image.setRGB(x, y, ((x + shade) % 256 shl 8) or (y + shade))
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    companion object {
        private val NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneOffset.UTC)
    }
}
