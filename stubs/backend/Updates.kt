/*
 * Part of the backend STAND-IN (see BackendStandIn): the update server's firmware manifests, read
 * by the app at the `link.updates` address. GET /pw5-be/latest.json names the newest PW-BE
 * release; GET /dvbcam-core5/<version>/manifest.json describes a published CORE5 release (404 for
 * one that is not). The releases are the `firmware` lists of stubs/backend/backend.json, oldest
 * first.
 */
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject

class Updates(data: JSONObject) {

    private val firmware = data.optJSONObject("firmware") ?: JSONObject()

    private fun releases(product: String): List<String> =
        (firmware.optJSONArray(product) ?: JSONArray()).let { a -> (0 until a.length()).map { a.getString(it) } }

    /** Whether [path] is one of the firmware routes. */
    operator fun contains(path: String) = path.startsWith("/pw5-be/") || path.startsWith("/dvbcam-core5/")

    fun get(path: String): Pair<Int, JSONObject> {
        val core5 = Regex("/dvbcam-core5/([^/]+)/manifest\\.json").matchEntire(path)?.groupValues?.get(1)
        val version = when {
            path == "/pw5-be/latest.json" -> releases("pw5-be").lastOrNull()
            core5 != null -> core5.takeIf { it in releases("dvbcam-core5") }
            else -> null
        } ?: return 404 to JSONObject().put("error", "not_found")
        return 200 to JSONObject().put("product", path.split('/')[1]).put("version", version)
    }
}
