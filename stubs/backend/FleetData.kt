/*
 * Part of the backend STAND-IN (see BackendStandIn): the fleet as the backend's JSON-LD API shows
 * it, computed from the devices, catalogues and photo schedules of stubs/backend/backend.json.
 * Collections are `hydra:member` pages of at most MAX_PAGE items with `hydra:view`/`hydra:next`;
 * relations to the catalogues are IRIs.
 */
package stubs.backend

import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class FleetData(private val data: JSONObject) {

    private fun list(key: String): MutableList<JSONObject> =
        data.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty().toMutableList()

    private val states = list("states")
    private val alertInfos = list("alertInfos")
    private val levelTypes = list("levelTypes")
    private val devices = list("devices")

    /** The zone the photo schedules are written in, as a box's site clock. */
    private val zone = ZoneId.of("Europe/Paris")

    /** Adds a device written like those of the data file. */
    @Synchronized fun addDevice(device: JSONObject) { devices += device }

    /** The photos the devices sent while it runs, by device, oldest first. */
    private val sent = mutableMapOf<Int, MutableList<Pair<LocalDateTime, JSONObject>>>()

    /**
     * Adds the photo [device] sends now (site time), as the backend lists a box's upload: its origin
     * event names how it was asked ([source]: "local", "motion"…) and the [camera] that took it.
     */
    @Synchronized fun addPhoto(device: Int, source: String, camera: String?) {
        val at = LocalDateTime.now(zone).withNano(0)
        sent.getOrPut(device) { mutableListOf() } += at to JSONObject().put("hash", hash("$device/$at/$source"))
            .put("siteDate", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
            .put("estimatedDate", at.atZone(zone).toOffsetDateTime().toString()).put("width", 1920).put("height", 1080)
            .put("eventType", if (source == "motion") "detection" else JSONObject.NULL)
            .put("originEvent", JSONObject().put("source", source).put("camera_type", camera))
    }

    /** GET answers under /api/secure; null when the path is not the fleet's. */
    @Synchronized fun get(path: String, query: List<Pair<String, String>>): JSONObject? {
        val q = query.toMap()
        return when {
            path == "/api/secure/states.jsonld" -> page(path, query, states.map { iri("states", it) })
            path == "/api/secure/supervision/alert_infos.jsonld" -> page(path, query, alertInfos.map { iri("supervision/alert_infos", it) })
            path == "/api/secure/supervision/level_types.jsonld" -> page(path, query, levelTypes.map { iri("supervision/level_types", it) })
            path.matches(Regex("/api/secure/states/\\d+")) -> states.byId(path)?.let { iri("states", it) }
            path.matches(Regex("/api/secure/supervision/alert_infos/\\d+")) -> alertInfos.byId(path)?.let { iri("supervision/alert_infos", it) }
            path.matches(Regex("/api/secure/supervision/level_types/\\d+")) -> levelTypes.byId(path)?.let { iri("supervision/level_types", it) }
            path == "/api/secure/devices.jsonld" -> {
                val ids = query.filter { it.first == "id[]" || it.first == "id" }.map { it.second.toIntOrNull() }
                val found = devices.filter { d ->
                    (ids.isEmpty() || d.getInt("id") in ids) &&
                        (q["imei"] == null || d.optString("imei") == q["imei"]) &&
                        (q["assignement.site.name"] == null || d.optString("site").contains(q.getValue("assignement.site.name"), true)) &&
                        (q["assignement.site.project.name"] == null ||
                            d.optJSONObject("project")?.optString("name")?.contains(q.getValue("assignement.site.project.name"), true) == true)
                }
                page(path, query, found.map { device(it) })
            }
            path.matches(Regex("/api/secure/devices/\\d+\\.jsonld")) ->
                devices.firstOrNull { it.getInt("id") == path.filter(Char::isDigit).toInt() }?.let { device(it) }
            path.matches(Regex("/api/secure/devices/\\d+/photos\\.jsonld")) -> {
                val d = devices.firstOrNull { it.getInt("id") == path.split('/')[4].toInt() } ?: return null
                val after = q["siteDate[after]"]?.let(LocalDateTime::parse)
                val before = q["siteDate[before]"]?.let(LocalDateTime::parse)
                val shots = photos(d).filter { (at, _) -> (after == null || !at.isBefore(after)) && (before == null || !at.isAfter(before)) }
                val ordered = if (q["order[siteDate]"] == "asc") shots else shots.reversed()
                page(path, query, ordered.map { (_, photo) -> photo })
            }
            else -> null
        }
    }

    /** The photo a device's schedule took under [hash], with that device as written in the data file; null if none. */
    @Synchronized fun photo(hash: String): Pair<JSONObject, JSONObject>? = devices.firstNotNullOfOrNull { d ->
        photos(d).firstOrNull { it.second.getString("hash") == hash }?.let { d to it.second }
    }

    private fun List<JSONObject>.byId(path: String) = firstOrNull { it.getInt("id") == path.substringAfterLast('/').toInt() }

    private fun iri(collection: String, o: JSONObject) = JSONObject(o.toString()).put("@id", "/api/secure/$collection/${o.getInt("id")}")

    /** One page of [items]: `limit` (capped at MAX_PAGE) from `page`. */
    private fun page(path: String, query: List<Pair<String, String>>, items: List<JSONObject>): JSONObject {
        val q = query.toMap()
        val limit = (q["limit"]?.toIntOrNull() ?: MAX_PAGE).coerceIn(1, MAX_PAGE)
        val page = q["page"]?.toIntOrNull() ?: 1
        val view = JSONObject().put("@id", link(path, query, page))
        if (page * limit < items.size) view.put("hydra:next", link(path, query, page + 1))
        return JSONObject().put("hydra:member", JSONArray(items.drop((page - 1) * limit).take(limit)))
            .put("hydra:totalItems", items.size).put("hydra:view", view)
    }

    private fun link(path: String, query: List<Pair<String, String>>, page: Int) =
        path + "?" + (query.filter { it.first != "page" } + ("page" to "$page")).joinToString("&") { "${it.first}=${it.second}" }

    private fun device(d: JSONObject): JSONObject {
        val id = d.getInt("id")
        val site = d.optString("site").takeIf { !d.isNull("site") }?.let { name ->
            JSONObject().put("name", name).put("project", d.optJSONObject("project") ?: JSONObject.NULL)
        }
        val out = JSONObject().put("@id", "/api/secure/devices/$id").put("id", id)
            .put("imei", d.optString("imei")).put("firmwareVersionLog", d.optString("firmwareVersionLog"))
            .put("stateBoxLog", JSONObject().put("dateTime", d.optString("stateSince")).put("state", "/api/secure/states/${d.optInt("state")}"))
            .put("assignement", site?.let {
                JSONObject().put("site", it).put("forfait", d.optInt("forfait").takeIf { f -> f > 0 }?.let { f -> "/api/secure/forfaits/$f" } ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
            .put("ongoingAlertBoxes", JSONArray(list(d, "alerts").map { a ->
                JSONObject().put("code", "/api/secure/supervision/alert_infos/${a.getInt("alertInfo")}")
                    .put("level", "/api/secure/supervision/level_types/${a.getInt("level")}")
                    .put("raisedAt", a.optString("raisedAt")).put("value", a.opt("value") ?: JSONObject.NULL)
                    .put("valueMax", a.opt("valueMax") ?: JSONObject.NULL)
            }))
            .put("latestCommand", d.optJSONObject("latestCommand") ?: JSONObject.NULL)
        photos(d).lastOrNull()?.let { (_, photo) -> out.put("lastPhotoBox", JSONObject(photo.toString()).put("site", site ?: JSONObject.NULL)) }
        return out
    }

    private fun list(o: JSONObject, key: String) = o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    /** The photos the device's schedule took, then those it sent, oldest first, with the site's local time of each. */
    private fun photos(d: JSONObject): List<Pair<LocalDateTime, JSONObject>> {
        val s = d.optJSONObject("photos") ?: return sent[d.getInt("id")].orEmpty()
        val hours = s.getJSONArray("hours").let { it.getInt(0)..it.getInt(1) }
        val end = LocalDateTime.parse(s.getString("to"))
        val out = mutableListOf<Pair<LocalDateTime, JSONObject>>()
        var at = LocalDateTime.parse(s.getString("from"))
        while (!at.isAfter(end)) {
            if (at.hour in hours) out += at to JSONObject().put("hash", hash("${d.getInt("id")}/$at"))
                .put("siteDate", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
                .put("estimatedDate", at.atZone(zone).toOffsetDateTime().toString())
                .put("width", s.optInt("width")).put("height", s.optInt("height"))
                .put("eventType", s.optString("eventType")).put("originEvent", JSONObject.NULL)
            at = at.plusMinutes(s.getLong("everyMinutes"))
        }
        return out + sent[d.getInt("id")].orEmpty()
    }

    companion object {
        /** The most items a collection page holds, whatever `limit` asks. */
        const val MAX_PAGE = 30

        /** The content hash a photo is known by. */
        fun hash(text: String): String =
            MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
