/*
 * Turns a JSON statistics document into a StatsDocument tree and tolerates absent sections by
 * building empty holder objects or nulls instead of failing. parse first finds the payload and
 * reads the configuration, because its timezone is needed by epoch for the document dates and for
 * each hourly timestamp. It then picks one report object and hands it to parseReport. parseReport
 * passes each section to a helper (core, pwbe, activity, motion, hourly) that accepts a missing
 * sub-object. The object keeps no state between calls, and epoch builds a new formatter for each
 * attempt.
 */
package com.elsavik.link.stats

import com.elsavik.link.util.AppLog
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stats parser.
 * Input that is not JSON, or a document with neither `dailyReport` nor `instantReport`,
 * ends in MalformedStatsException.
 * Missing fields land as `null`; 0 remains a real value.
 * Timestamps: the ISO-local date is resolved to epoch via `configuration.timezone` (fallback:
 * the device's default timezone).
 */
object StatsParser {

    /**
     * Log tag, used only when epoch gives up on a timestamp.
     */
    private const val LOG = "Stats"

    /**
     * Carries the org.json failure as its cause when the input does not parse, so callers keep the
     * original message and stack trace.
     */
    class MalformedStatsException(message: String, cause: Throwable? = null) :
        Exception(message, cause)

    /**
     * Only the two checks below throw. Any other shape problem ends up as null fields, empty lists
     * or 0, never as an exception.
     */
    fun parse(json: String): StatsDocument {
        /**
         * Any exception thrown by the org.json constructor is rethrown as MalformedStatsException
         * with the parser's message appended.
         */
        val root = try { JSONObject(json) } catch (e: Exception) {
            throw MalformedStatsException("not JSON: ${e.message}", e)
        }
        /**
         * Accepts both a wrapped payload {"stats": {...}} and a bare one. If "stats" is missing or
         * is not an object, the root itself is read.
         */
        val s = root.optJSONObject("stats") ?: root
        var statsType = s.optString("statsType")
        /**
         * optString returns "" for a missing key, so an absent or blank statsType is derived from
         * which report key exists. An explicit value is kept as given, even when it disagrees with
         * the report chosen below.
         */
        if (statsType.isBlank()) statsType = if (s.has("dailyReport")) "daily" else "instant"
        /**
         * This must run before any epoch call in this method, because tz comes from it. With no
         * configuration object, timezone is null and epoch falls back to the default zone.
         */
        val configuration = parseConfiguration(s.optJSONObject("configuration"))
        val tz = configuration.timezone
        /**
         * dailyReport wins when both report objects are present. A key whose value is not an
         * object counts as absent here.
         */
        val report = s.optJSONObject("dailyReport")
            ?: s.optJSONObject("instantReport")
            ?: throw MalformedStatsException("neither dailyReport nor instantReport")
        /**
         * carriesState is true whenever the report has a "box" key. This holds even if the value
         * is not an object and BoxState therefore gets only null fields.
         */
        return StatsDocument(
            statsType = statsType,
            previousStatsDate = epoch(s.optStringOrNull("previousStatsDate"), tz),
            currentStatsDate = epoch(s.optStringOrNull("currentStatsDate"), tz),
            info = parseInfo(s.optJSONObject("info")),
            configuration = configuration,
            report = parseReport(report, tz),
            carriesState = report.has("box")
        )
    }

    /**
     * Always returns a BoxInfo with non-null CoreInfo, PwBeInfo and BatteryInfo, even when info is
     * missing. Only osUpdate and the leaf values can be null. cameraCount is the exception: it is
     * 0, not null, without a cameras array, and only the array length is kept. PwBeInfo is built
     * positionally as firmware, hardware, serial, so its argument order must follow the
     * constructor.
     */
    private fun parseInfo(o: JSONObject?): BoxInfo {
        val shell = o?.optJSONObject("shell")
        val core = o?.optJSONObject("core")
        val pwbe = o?.optJSONObject("pwbe")
        val batt = o?.optJSONObject("batt")
        return BoxInfo(
            boxType = o?.optStringOrNull("boxType"),
            boxTech = o?.optIntOrNull("boxTech"),
            boxVersion = o?.optStringOrNull("boxVersion"),
            boxBuild = o?.optStringOrNull("boxBuild"),
            tNumber = shell?.optIntOrNull("tNumber"),
            shellVersion = shell?.optStringOrNull("version"),
            imeiBox = shell?.optStringOrNull("imeiBox"),
            core = CoreInfo(
                manufacturer = core?.optStringOrNull("manufacturer"),
                model = core?.optStringOrNull("model"),
                androidVersion = core?.optStringOrNull("androidVersion"),
                apiLevel = core?.optIntOrNull("apiLevel"),
                firmwareVersion = core?.optStringOrNull("firmwareVersion"),
                buildDate = core?.optStringOrNull("buildDate"),
                imeiCore = core?.optStringOrNull("imeiCore"),
                osUpdate = core?.optJSONObject("osUpdate")?.let { u ->
                    OsUpdate(
                        product = u.optStringOrNull("product"),
                        current = u.optStringOrNull("current"),
                        display = u.optStringOrNull("display"),
                        android = u.optStringOrNull("android"),
                        securityPatch = u.optStringOrNull("securityPatch"),
                        status = u.optStringOrNull("status"),
                        target = u.optStringOrNull("target"),
                        transport = u.optStringOrNull("transport"),
                        lastError = u.optStringOrNull("lastError")
                    )
                },
                cameraCount = core?.optJSONArray("cameras")?.length() ?: 0,
                wifiMac = core?.optJSONObject("connectivity")
                    ?.optJSONObject("wifi")?.optStringOrNull("mac")
            ),
            pwbe = PwBeInfo(
                pwbe?.optStringOrNull("firmwareVersion"),
                pwbe?.optStringOrNull("hardwareVersion"),
                pwbe?.optStringOrNull("serialNumber")
            ),
            battery = BatteryInfo(
                id = batt?.optStringOrNull("id"),
                nominalCapacityMah = batt?.optIntOrNull("nominalCapacity"),
                nominalVoltage = batt?.optDoubleOrNull("nominalVoltage"),
                chemistry = batt?.optStringOrNull("chemistry"),
                receptionDate = batt?.optStringOrNull("receptionDate")
            )
        )
    }

    /**
     * The root scalars version and timezone are also copied into values, so they appear there as
     * well as in their own fields. Internal visibility lets other code in the module parse a
     * configuration object on its own.
     */
    internal fun parseConfiguration(cfg: JSONObject?): BoxConfiguration {
        // Remaining settings: the root scalars of the configuration plus the fields of its
        // sub-objects one level deep (dotted paths), except the `tasks` and `device` objects.
        // `jobs` are kept apart in `BoxConfiguration.tasks`.
        val other = mutableMapOf<String, String>()
        // Example: {"version":"3","camera":{"res":1080,"flash":true},"zones":[1,2]} gives values
        // {"version":"3","camera.res":"1080","camera.flash":"true"}. The root array "zones" is
        // dropped.
        cfg?.keys()?.forEach { key ->
            val value = cfg.opt(key)
            val isObject = value is JSONObject
            // Only one level is flattened. The tasks object is read separately below, and of
            // device only nIdDevice is read below. Both are left out of values entirely.
            if (isObject && key != "tasks" && key != "device") {
                val nested = value as JSONObject
                nested.keys().forEach { sub ->
                    val v = nested.opt(sub)
                    // Nested values that are themselves objects or arrays are not flattened
                    // further. Their toString stores them as JSON text, for example "camera.crop"
                    // -> "{\"x\":0}".
                    if (v != null && v != JSONObject.NULL) other["$key.$sub"] = v.toString()
                }
                // Works as a continue, so a flattened object never also reaches the scalar branch
                // below.
                return@forEach
            }
            // At root level, only scalars become entries. JSON nulls, arrays and objects are
            // skipped.
            if (value != null && !isObject && value !is JSONArray && value != JSONObject.NULL) {
                other[key] = value.toString()
            }
        }
        // The tasks object supplies both the job list and lastRefresh. With no tasks object, or no
        // jobs array in it, tasks is an empty list.
        val tasks = cfg?.optJSONObject("tasks")
        return BoxConfiguration(
            version = cfg?.optStringOrNull("version"),
            timezone = cfg?.optStringOrNull("timezone"),
            deviceId = cfg?.optJSONObject("device")?.optIntOrNull("nIdDevice"),
            values = other,
            tasks = tasks?.optJSONArray("jobs")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val t = arr.optJSONObject(i) ?: return@mapNotNull null
                    // enabled defaults to true when the job has no enabled key, so a job is
                    // treated as active unless it is switched off explicitly. Entries of jobs that
                    // are not objects produce no ConfiguredJob.
                    ConfiguredJob(
                        id = t.optStringOrNull("id"),
                        enabled = t.optBoolean("enabled", true),
                        cron = t.optStringOrNull("cron"),
                        family = t.optStringOrNull("family"),
                        camera = t.optStringOrNull("camera"),
                        post = t.optStringOrNull("post"),
                        nextExecution = t.optStringOrNull("nextExecution"),
                        lastStatus = t.optStringOrNull("lastStatus")
                    )
                }
            } ?: emptyList(),
            tasksLastRefresh = tasks?.optStringOrNull("lastRefresh")
        )
    }

    /**
     * tz is needed only for the hourly entries. Sections that are always built (box state,
     * connectivity, core, pwbe) and sections that become null when absent (location, activity,
     * events, reporting, motion, vibration) are handled differently below.
     */
    private fun parseReport(r: JSONObject, tz: String?): Report {
        // A local shorthand for optJSONObject, so a missing or non-object section gives null.
        fun JSONObject.section(name: String) = optJSONObject(name)

        val core = r.section("core")
        val conn = r.section("connectivity")
        val box = r.section("box")

        // BoxState is always built, with null fields when there is no box object. That is why
        // parse computes carriesState from the raw key instead of from this object.
        val boxState = BoxState(
            box?.optStringOrNull("state"),
            box?.optStringOrNull("mode"),
            box?.optStringOrNull("subMode")
        )

        // Connectivity is never null. cellular and wifi become null when their objects are
        // missing, while the three dataUsage figures simply stay null when dataUsage is absent.
        val connectivity = Connectivity(
            commandRx = conn?.optStringOrNull("commandRx"),
            statusTx = conn?.optStringOrNull("statusTx"),
            dataTx = conn?.optStringOrNull("dataTx"),
            dataUsageCellularMb = conn?.optJSONObject("dataUsage")?.optDoubleOrNull("cellular"),
            dataUsageWifiMb = conn?.optJSONObject("dataUsage")?.optDoubleOrNull("wifi"),
            dataUsageTotalMb = conn?.optJSONObject("dataUsage")?.optDoubleOrNull("total"),
            cellular = conn?.optJSONObject("cellular")?.let { c ->
                val sim = c.optJSONObject("sim")
                // The SIM fields come from the nested sim object. Without it, only simState, iccid
                // and operator-related fields are null, and the rest of Cellular is still filled.
                Cellular(
                    state = c.optStringOrNull("state"),
                    stateCause = c.optStringOrNull("stateCause"),
                    apn = c.optStringOrNull("apn"),
                    simState = sim?.optStringOrNull("state"),
                    iccid = sim?.optStringOrNull("iccid"),
                    operator = sim?.optStringOrNull("operator"),
                    forfait = sim?.optStringOrNull("forfait"),
                    networkType = c.optStringOrNull("networkType"),
                    dataState = c.optStringOrNull("dataState"),
                    signal = c.optIntOrNull("signal"),
                    quality = c.optIntOrNull("quality")
                )
            },
            wifi = conn?.optJSONObject("wifi")?.let { w ->
                Wifi(
                    state = w.optStringOrNull("state"),
                    ssid = w.optStringOrNull("ssid"),
                    connected = w.optBooleanOrNull("connected"),
                    signal = w.optIntOrNull("signal"),
                    linkSpeed = w.optIntOrNull("linkSpeed")
                )
            }
        )

        // Unlike connectivity, location is null when the section is missing, not an object with
        // null fields.
        val location = r.section("location")?.let { g ->
            Location(
                latitude = g.optDoubleOrNull("latitude"),
                longitude = g.optDoubleOrNull("longitude"),
                accuracy = g.optDoubleOrNull("accuracy"),
                source = g.optStringOrNull("source")
            )
        }

        // parseCore and parsePwBe accept a null section and still return objects, so coreReport
        // and pwbeReport are never null.
        val coreReport = parseCore(core)

        val pwbeReport = parsePwBe(r.section("pwbe"))

        // activity is null without the section. parseActivity is only called with an existing
        // object.
        val activity = r.section("activity")?.let { a -> parseActivity(a) }

        val events = r.section("events")?.let { e ->
            Events(
                errorCount = e.optIntOrNull("errorCount"),
                warnCount = e.optIntOrNull("warnCount"),
                top = e.optJSONArray("top")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val g = arr.optJSONObject(i) ?: return@mapNotNull null
                        // Entries of top that are not objects are skipped. When events exists but
                        // has no top array, top is an empty list rather than null.
                        EventGroup(
                            level = g.optStringOrNull("level"),
                            count = g.optIntOrNull("count"),
                            component = g.optStringOrNull("component"),
                            operation = g.optStringOrNull("operation"),
                            message = g.optStringOrNull("message"),
                            exception = g.optStringOrNull("exception"),
                            firstSeen = g.optStringOrNull("firstSeen"),
                            lastSeen = g.optStringOrNull("lastSeen")
                        )
                    }
                } ?: emptyList()
            )
        }

        // reporting is null when the section is missing. Its counters are otherwise taken as they
        // are.
        val reporting = r.section("reporting")?.let { rp ->
            Reporting(
                statsQueued = rp.optIntOrNull("statsQueued"),
                statsDropped = rp.optIntOrNull("statsDropped"),
                oldestQueued = rp.optStringOrNull("oldestQueued")
            )
        }

        // motion is null when the section is missing. Fallback keys are handled inside
        // parseMotion.
        val motion = r.section("motion")?.let { parseMotion(it) }

        // hourly is never null: it is an empty list without the array, and entries that are not
        // objects are dropped, so the list can be shorter than the JSON array.
        val hourly = r.optJSONArray("hourly")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val h = arr.optJSONObject(i) ?: return@mapNotNull null
                // Each entry's timestamp is converted with the same zone as the document dates, so
                // a missing zone shifts all of them alike.
                parseHourly(h, tz)
            }
        } ?: emptyList()

        // Measured duration, averages and maxima are read from nested acceleration and rotation
        // objects. Without those objects, the four values stay null.
        val vibration = r.section("vibration")?.let { v ->
            Vibration(
                state = v.optStringOrNull("state"),
                measuredS = v.optLongOrNull("measured"),
                accelerationAvgMg = v.optJSONObject("acceleration")?.optDoubleOrNull("avg"),
                accelerationMaxMg = v.optJSONObject("acceleration")?.optDoubleOrNull("max"),
                rotationAvgDps = v.optJSONObject("rotation")?.optDoubleOrNull("avg"),
                rotationMaxDps = v.optJSONObject("rotation")?.optDoubleOrNull("max"),
                windows = v.optIntOrNull("windows"),
                hoursMeasured = v.optIntOrNull("hoursMeasured"),
                hoursWarning = v.optIntOrNull("hoursWarning"),
                hoursError = v.optIntOrNull("hoursError")
            )
        }

        // The arguments are positional, so this order must match the Report constructor exactly.
        return Report(boxState, connectivity, location, coreReport, pwbeReport, activity, events,
            reporting, motion, hourly, vibration)
    }

    /**
     * Called only with an existing motion object. The holders today, reference, detections, skips
     * and zonesReset are each optional.
     */
    private fun parseMotion(m: JSONObject): MotionReport {
        val today = m.optJSONObject("today")
        val ref = m.optJSONObject("reference")
        val det = m.optJSONObject("detections")
        val skips = m.optJSONObject("skips")
        val zreset = m.optJSONObject("zonesReset")
        // samples and triggers try today first, then the root keys with the "Today" suffix, then
        // the plain root keys. Example: {"today":{},"samplesToday":120,"samples":900} gives
        // samples 120. quotaLeft is read only from today. lastTriggerAt becomes 0 instead of null
        // when missing, unlike the other fields.
        return MotionReport(
            enabled = m.optBooleanOrNull("enabled"),
            state = m.optStringOrNull("state"),
            reason = m.optStringOrNull("reason"),
            regime = m.optStringOrNull("regime"),
            armed = m.optBooleanOrNull("armed"),
            effectivePeriodS = m.optIntOrNull("effectivePeriod"),
            cycles = m.optLongOrNull("cycles"),
            samples = today?.optLongOrNull("samples") ?: m.optLongOrNull("samplesToday") ?: m.optLongOrNull("samples"),
            triggers = today?.optIntOrNull("triggers") ?: m.optIntOrNull("triggersToday") ?: m.optIntOrNull("triggers"),
            quotaLeft = today?.optIntOrNull("quotaLeft"),
            referenceValid = ref?.optBooleanOrNull("valid"),
            referenceAgeS = ref?.optLongOrNull("ageS"),
            lastTriggerAt = m.optLongOrNull("lastTriggerAt") ?: 0L,
            detectionsMotion = det?.optIntOrNull("motion"),
            detectionsChange = det?.optIntOrNull("change"),
            skips = buildMap {
                // Only counts above zero are kept, and keys whose value optIntOrNull cannot read
                // are dropped. Example: {"night":3,"busy":0} gives {"night":3}. Without a skips
                // object, the map is empty.
                skips?.let { sk ->
                    sk.keys().forEach { k -> sk.optIntOrNull(k)?.takeIf { it > 0 }?.let { put(k, it) } }
                }
            },
            zonesResetAt = zreset?.optLongOrNull("at"),
            zonesResetCause = zreset?.optStringOrNull("cause"),
            dailyQuota = m.optJSONObject("params")?.optIntOrNull("dailyQuota"),
            day = m.optStringOrNull("day")
        )
    }

    /**
     * Every sub-holder (SystemReport, AppReport, MemoryReport, PhoneBattery) is built even with a
     * null core. cameras and storage become empty lists without their arrays.
     */
    private fun parseCore(core: JSONObject?): CoreReport {
        val sys = core?.optJSONObject("system")
        val timeBudget = sys?.optJSONObject("timeBudget")
        val wakeEvents = sys?.optJSONObject("wakeEvents")
        val app = core?.optJSONObject("app")
        val memory = core?.optJSONObject("memory")
        val battery = core?.optJSONObject("battery")
        return CoreReport(
            system = SystemReport(
                uptimeS = sys?.optLongOrNull("uptime"),
                reboots = sys?.optIntOrNull("reboots"),
                thermalStatus = sys?.optStringOrNull("thermalStatus"),
                kioskActive = sys?.optBooleanOrNull("kioskActive"),
                deviceOwnerActive = sys?.optBooleanOrNull("deviceOwnerActive"),
                timeBudgetAwakeS = timeBudget?.optLongOrNull("awake"),
                timeBudgetAsleepS = timeBudget?.optLongOrNull("asleep"),
                wakeEvents = buildMap {
                    // Unlike motion skips, zero counts are kept here. Only values that
                    // optIntOrNull cannot read are left out.
                    wakeEvents?.let { we ->
                        we.keys().forEach { k -> we.optIntOrNull(k)?.let { v -> put(k, v) } }
                    }
                }
            ),
            app = AppReport(
                state = app?.optStringOrNull("state"),
                heapUsedMb = app?.optIntOrNull("heapUsed"),
                heapMaxMb = app?.optIntOrNull("heapMax"),
                anrCount = app?.optIntOrNull("anrCount"),
                crashCount = app?.optIntOrNull("crashCount")
            ),
            cameras = core?.optJSONArray("cameras")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val c = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Camera entries that are not objects are skipped. Each camera keeps its own
                    // id and state, while parseInfo only counts the same array.
                    CameraReport(
                        id = c.optStringOrNull("id"),
                        state = c.optStringOrNull("state"),
                        available = c.optBooleanOrNull("available"),
                        lastUsed = c.optStringOrNull("lastUsed")
                    )
                }
            } ?: emptyList(),
            storage = core?.optJSONArray("storage")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val s = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Storage entries that are not objects are skipped. Each object gives one
                    // StorageReport with its fields taken as they are.
                    StorageReport(
                        location = s.optStringOrNull("location"),
                        state = s.optStringOrNull("state"),
                        available = s.optBooleanOrNull("available"),
                        freeSpaceGb = s.optIntOrNull("freeSpace"),
                        usagePercent = s.optIntOrNull("usagePercent"),
                        photosStored = s.optIntOrNull("photosStored"),
                        photosWritten = s.optIntOrNull("photosWritten"),
                        writeProtected = s.optBooleanOrNull("writeProtected"),
                        corrupted = s.optBooleanOrNull("corrupted")
                    )
                }
            } ?: emptyList(),
            memory = MemoryReport(
                state = memory?.optStringOrNull("state"),
                totalRamMb = memory?.optIntOrNull("totalRam"),
                availRamMb = memory?.optIntOrNull("availRam"),
                lowMemory = memory?.optBooleanOrNull("lowMemory")
            ),
            battery = PhoneBattery(
                state = battery?.optStringOrNull("state"),
                level = battery?.optIntOrNull("level"),
                health = battery?.optStringOrNull("health"),
                voltageMv = battery?.optIntOrNull("voltage"),
                temperatureC = battery?.optIntOrNull("temperature")
            )
        )
    }

    /**
     * Reads the pwbe section from the report. Always returns a PwBeReport. currents, environment,
     * ext and stateOfCharge become null when their objects are absent.
     */
    private fun parsePwBe(pwbe: JSONObject?): PwBeReport {
        val pwr = pwbe?.optJSONObject("power")
        val cur = pwr?.optJSONObject("currents")
        val curBatt = cur?.optJSONObject("battery")
        val curExt = cur?.optJSONObject("external")
        val curCore = cur?.optJSONObject("core")
        val env = pwbe?.optJSONObject("environment")
        val ext = pwbe?.optJSONObject("ext")
        return PwBeReport(
            state = pwbe?.optStringOrNull("state"),
            collectionStatus = pwbe?.optStringOrNull("collectionStatus"),
            collectionCause = pwbe?.optStringOrNull("collectionCause"),
            lastSync = pwbe?.optStringOrNull("lastSync"),
            batteryVoltage = pwr?.optDoubleOrNull("batteryVoltage"),
            currents = cur?.let {
                // Each source (battery, external, core) is either an object with statistics or a
                // plain number. The "Now" value is read only when the object form is absent.
                // Example: {"battery":{"avg":-0.12},"external":0.3} gives batteryAvgA -0.12 and
                // externalNowA 0.3, with batteryNowA and externalAvgA null.
                Currents(
                    batteryMinA = curBatt?.optDoubleOrNull("min"),
                    batteryAvgA = curBatt?.optDoubleOrNull("avg"),
                    batteryMaxA = curBatt?.optDoubleOrNull("max"),
                    dischargedMah = curBatt?.optIntOrNull("dischargedMah"),
                    chargedMah = curBatt?.optIntOrNull("chargedMah"),
                    externalAvgA = curExt?.optDoubleOrNull("avg"),
                    suppliedMah = curExt?.optIntOrNull("suppliedMah"),
                    coreAvgA = curCore?.optDoubleOrNull("avg"),
                    consumedMah = curCore?.optIntOrNull("consumedMah"),
                    // Raw value of a current — only if the matching sub-object is absent.
                    batteryNowA = if (curBatt == null) cur.optDoubleOrNull("battery") else null,
                    externalNowA = if (curExt == null) cur.optDoubleOrNull("external") else null,
                    coreNowA = if (curCore == null) cur.optDoubleOrNull("core") else null
                )
            },
            environment = env?.let {
                // Positional order is temperature, humidity, pressure, and it must match the
                // Environment constructor.
                Environment(
                    it.optDoubleOrNull("temperature"), it.optDoubleOrNull("humidity"), it.optDoubleOrNull("pressure")
                )
            },
            ext = ext?.let {
                // Positional order is connected, type, serialNumber, version, rating, and it must
                // match the ExtDevice constructor.
                ExtDevice(it.optBooleanOrNull("connected"), it.optStringOrNull("type"),
                    it.optStringOrNull("serialNumber"), it.optStringOrNull("version"), it.optStringOrNull("rating"))
            },
            stateOfCharge = pwbe?.optJSONObject("stateOfCharge")?.let { s ->
                StateOfCharge(
                    percent = s.optDoubleOrNull("percent"),
                    minPercent = s.optDoubleOrNull("min"),
                    maxPercent = s.optDoubleOrNull("max"),
                    remainingMah = s.optIntOrNull("remainingMah"),
                    capacityMah = s.optIntOrNull("capacityMah"),
                    capacitySource = s.optStringOrNull("capacitySource"),
                    anchor = s.optStringOrNull("anchor"),
                    anchorAt = s.optStringOrNull("anchorAt"),
                    updatedAt = s.optStringOrNull("updatedAt"),
                    uncountedS = s.optLongOrNull("uncountedS")
                )
            },
            live = pwbe?.optBooleanOrNull("live")
        )
    }

    /**
     * The counters come from summary and commands. Stock and upload failures come from
     * byPost.pending.stock and byPost.send. Each of these holders is optional and leaves its
     * fields null.
     */
    private fun parseActivity(a: JSONObject): Activity {
        val sum = a.optJSONObject("summary")
        val cmd = a.optJSONObject("commands")
        val err = a.optJSONObject("errors")
        val byPost = a.optJSONObject("byPost")
        val send = byPost?.optJSONObject("send")
        val pending = byPost?.optJSONObject("pending")
        val stock = pending?.optJSONObject("stock")
        // `errorsByCategory` keeps only positive counts, and `cronChanges` is 0 when
        // `cronChanges` is absent. Job items that are not objects are skipped.
        return Activity(
            tasksExpected = sum?.optIntOrNull("tasksExpected"),
            tasksExecuted = sum?.optIntOrNull("tasksExecuted"),
            tasksFailed = sum?.optIntOrNull("tasksFailed"),
            successRate = sum?.optIntOrNull("successRate"),
            filesGenerated = sum?.optIntOrNull("filesGenerated"),
            filesSent = sum?.optIntOrNull("filesSent"),
            filesPending = sum?.optIntOrNull("filesPending"),
            uploadSuccessRate = sum?.optIntOrNull("uploadSuccessRate"),
            avgExecutionTimeMs = sum?.optIntOrNull("avgExecutionTime"),
            criticalErrors = sum?.optIntOrNull("criticalErrors"),
            userCommands = cmd?.optIntOrNull("userCommand"),
            cronCommands = cmd?.optIntOrNull("cronCommand"),
            smsCommands = cmd?.optIntOrNull("smsCommand"),
            pendingStock = stock?.let {
                // Positional order is count, sizeMb, oldest. pendingStock is null unless byPost,
                // pending and stock all exist.
                PendingStock(it.optIntOrNull("count"), it.optDoubleOrNull("sizeMb"), it.optStringOrNull("oldest"))
            },
            uploadFailures = send?.optIntOrNull("uploadFailure"),
            errorsByCategory = err?.let { e -> buildMap { e.keys().forEach { k -> e.optIntOrNull(k)?.takeIf { it > 0 }?.let { put(k, it) } } } } ?: emptyMap(),
            jobs = a.optJSONArray("jobs")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val j = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Each run keeps its cron expression, command and counters as read. There is
                    // no cross-check between expected, dispatched, executed and failed.
                    JobRun(
                        cron = j.optStringOrNull("cron"),
                        command = j.optStringOrNull("command"),
                        family = j.optStringOrNull("family"),
                        expected = j.optIntOrNull("expected"),
                        dispatched = j.optIntOrNull("dispatched"),
                        executed = j.optIntOrNull("executed"),
                        failed = j.optIntOrNull("failed"),
                        lastStatus = j.optStringOrNull("lastStatus"),
                        lastRun = j.optStringOrNull("lastRun")
                    )
                }
            } ?: emptyList(),
            cronChanges = a.optJSONArray("cronChanges")?.length() ?: 0
        )
    }

    /**
     * Builds one flat row out of the nested hourly objects. Here the pwbe currents are read only
     * as plain numbers, not in the object form that parsePwBe also accepts.
     */
    private fun parseHourly(h: JSONObject, tz: String?): HourlyEntry {
        val b = h.optJSONObject("battery")
        val c = h.optJSONObject("connectivity")
        val act = h.optJSONObject("activity")
        val pwbe = h.optJSONObject("pwbe")
        val pwr = pwbe?.optJSONObject("power")
        val cur = pwr?.optJSONObject("currents")
        val env = pwbe?.optJSONObject("environment")
        val mot = h.optJSONObject("motion")
        val vib = h.optJSONObject("vibration")
        val soc = pwbe?.optJSONObject("stateOfCharge")
        // Both networkType and radioType come from connectivity: networkType from its "type" key
        // and radioType from its "networkType" key. The timestamp is 0 when it is missing or
        // cannot be parsed.
        return HourlyEntry(
            timestamp = epoch(h.optStringOrNull("timestamp"), tz),
            batteryLevel = b?.optIntOrNull("level"),
            batteryVoltageMv = b?.optIntOrNull("voltage"),
            batteryTemperatureC = b?.optIntOrNull("temperature"),
            networkType = c?.optStringOrNull("type"),
            signal = c?.optIntOrNull("signal"),
            operator = c?.optStringOrNull("operator"),
            dataState = c?.optStringOrNull("dataState"),
            expectedCount = act?.optIntOrNull("expectedCount"),
            photosCount = act?.optIntOrNull("photosCount"),
            dataTransferredBytes = act?.optLongOrNull("dataTransferred"),
            pwbeState = pwbe?.optStringOrNull("state"),
            pwbeBatteryVoltage = pwr?.optDoubleOrNull("batteryVoltage"),
            pwbeCurrentBattery = cur?.optDoubleOrNull("battery"),
            pwbeCurrentExternal = cur?.optDoubleOrNull("external"),
            pwbeCurrentCore = cur?.optDoubleOrNull("core"),
            pwbeTemperatureC = env?.optDoubleOrNull("temperature"),
            pwbeHumidity = env?.optDoubleOrNull("humidity"),
            extConnected = pwbe?.optJSONObject("ext")?.optBooleanOrNull("connected"),
            motionSamples = mot?.optIntOrNull("samples"),
            motionTriggers = mot?.optIntOrNull("triggers"),
            pwbePressureHpa = env?.optDoubleOrNull("pressure"),
            radioType = c?.optStringOrNull("networkType"),
            vibrationState = vib?.optStringOrNull("state"),
            vibrationMeasuredS = vib?.optLongOrNull("measured"),
            vibrationRotationAvg = vib?.optJSONObject("rotation")?.optDoubleOrNull("avg"),
            vibrationRotationMax = vib?.optJSONObject("rotation")?.optDoubleOrNull("max"),
            vibrationAccelerationAvg = vib?.optJSONObject("acceleration")?.optDoubleOrNull("avg"),
            vibrationAccelerationMax = vib?.optJSONObject("acceleration")?.optDoubleOrNull("max"),
            socPercent = soc?.optDoubleOrNull("percent"),
            socVoltagePercent = soc?.optDoubleOrNull("voltagePercent"),
            socAnchor = soc?.optStringOrNull("anchor")
        )
    }

    /** ISO-local ("yyyy-MM-dd'T'HH:mm:ss") → epoch milisekúnd v danej tz, fallback default tz; 0 pri parse error. */
    fun epoch(iso: String?, tzId: String?): Long {
        // A null or blank input returns 0 at once, without the log message below.
        if (iso.isNullOrBlank()) return 0L
        // "yyyy-MM-dd'T'HH:mm:ss" as the primary, then tolerant fallback formats
        // (without seconds, space instead of T, compact 14-digit).
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss",
            "yyyyMMddHHmmss"
        )
        // The order matters. "yyyy-MM-dd'T'HH:mm" would also accept a value with seconds and drop
        // them, so the full pattern must be tried first. A value with only hours and minutes fails
        // the first pattern and matches the second.
        for (pattern in formats) {
            try {
                // A new formatter for each attempt means no SimpleDateFormat instance, whose state
                // is mutable, is shared between calls.
                val f = SimpleDateFormat(pattern, Locale.US).apply {
                    // TimeZone.getTimeZone returns GMT for an unknown id, so a bad configured
                    // timezone gives GMT, not the default zone.
                    timeZone = tzId?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
                    // With strict parsing, out-of-range fields such as month 13 fail this pattern
                    // instead of rolling over into the next month.
                    isLenient = false
                }
                // DateFormat.parse(String) needs only the start of the input to match, so trailing
                // text such as a zone suffix is ignored.
                return f.parse(iso)!!.time
            } catch (_: Exception) { /* skúsi ďalší formát */ }
        }
        // This is reached only after every pattern has failed. The returned 0 cannot be told apart
        // from a missing timestamp.
        AppLog.d(LOG, "unparsable timestamp '$iso'")
        return 0L
    }
}
