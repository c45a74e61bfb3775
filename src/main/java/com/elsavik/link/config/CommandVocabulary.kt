package com.elsavik.link.config

/**
 * The words the app sends to a box, by SMS or over the direct link: the commands, the words of a
 * capture command, and the box's configuration keys as `set conf` edits them.
 */
object CommandVocabulary {

    /** How far a command reaches: disruptive commands are confirmed before they are sent. */
    enum class Impact { NORMAL, DISRUPTIVE }

    /**
     * What a suggested word is: a whole command, a word the command needs, a value for the word
     * before it, or an optional word.
     */
    enum class Kind { COMMAND, REQUIRED, VALUE, OPTION }

    /** One suggestion. [name] is the whole text up to and including the suggested word. */
    data class Command(val name: String, val summary: String, val impact: Impact, val kind: Kind)

    /** A box setting: [category] is its group in the box's configuration, [type] "integer" or "string". */
    data class ConfigKey(
        val name: String,
        val category: String,
        val description: String,
        val default: String?,
        val allowed: List<String>,
        val type: String,
        val min: Int?,
        val max: Int?,
    )

    /** The capture families, in the order the capture screens list them. */
    val FAMILIES = listOf("image", "burst", "video")

    /** What the box does with a capture; the last word of a capture command. */
    val POST = listOf("send", "keep", "delete")

    val EXPO_MODES = listOf("auto", "manual")

    val WHITE_BALANCE = listOf("auto")

    val VIDEO_CODECS = listOf("default")

    /** Schedules offered when a line is added to the crontab. */
    val CRON_PRESETS = listOf("0 8 * * *", "0 8 * * 1-5", "0 18 * * 1-5")

    private fun command(name: String, summary: String, impact: Impact = Impact.NORMAL) =
        Command(name, summary, impact, Kind.COMMAND)

    /** Every command, the everyday ones first. */
    val COMMANDS = listOf(
        command("capture", "Take a photo, a burst or a video"),
        command("send stat", "Send a health report now"),
        command("send daily", "Send the daily report"),
        command("send conf", "Send the box's settings"),
        command("send log", "Send the box's log"),
        command("send pending", "Send the files still waiting on the box"),
        command("send task", "Send the box's schedule"),
        command("set conf", "Change a setting: set conf key = value"),
        command("set tasks", "Replace the whole schedule: set tasks N line;…"),
        command("set zones", "Set the detection zones, or none to clear them"),
        command("motion on", "Arm motion detection"),
        command("motion off", "Disarm motion detection"),
        command("refresh conf", "Reload the settings"),
        command("refresh task", "Reload the schedule"),
        command("log stat", "Technical: log the statistics"),
        command("get stat", "Technical: gather the statistics"),
        command("send stat hourly", "Technical: the hourly report"),
        command("reboot", "Restart the box", Impact.DISRUPTIVE),
        command("update", "Update the box's firmware", Impact.DISRUPTIVE),
        command("update core", "Update the CORE5 firmware", Impact.DISRUPTIVE),
        command("update pwbe", "Update the PW-BE firmware", Impact.DISRUPTIVE),
        command("reset logs", "Clear the box's logs", Impact.DISRUPTIVE),
        command("reset task", "Clear the box's schedule", Impact.DISRUPTIVE),
        command("reset conf", "Reset the box's settings", Impact.DISRUPTIVE),
        command("reset depth", "Forget the depth the box learned", Impact.DISRUPTIVE),
    )

    /** The settings the app reads and edits. */
    val CONFIG_SCHEMA = listOf(
        ConfigKey("mission", "system", "What the box does: timelapse, detection, hybrid or transport",
            null, listOf("timelapse", "detection", "hybrid", "transport"), "string", null, null),
        ConfigKey("nIdDevice", "device", "The box's device number", null, emptyList(), "integer", 1, null),
        ConfigKey("motion_capture", "motion", "The capture run on a detection",
            null, emptyList(), "string", null, null),
        ConfigKey("motion_daily_quota", "motion", "Most detection captures in a day",
            null, emptyList(), "integer", null, null),
        ConfigKey("motion_zone_mask", "motion", "Detection grid: one bit for each of the 12 cells",
            "4095", emptyList(), "integer", 0, 4095),
        ConfigKey("motion_sensitivity", "motion", "What is worth a photo by day",
            "standard", emptyList(), "string", null, null),
        ConfigKey("motion_cooldown_ms", "motion", "Pause after a detection, in milliseconds",
            "10000", emptyList(), "integer", null, null),
        ConfigKey("motion_night", "motion", "Watch at night", null, listOf("on", "off"), "string", null, null),
        ConfigKey("motion_night_frame_max_ms", "motion", "Longest night exposure, in milliseconds",
            null, emptyList(), "integer", null, null),
        ConfigKey("motion_night_iso_max", "motion", "Highest ISO at night", null, emptyList(), "integer", null, null),
        ConfigKey("motion_adaptive", "motion", "Adaptive sensitivity at night: off, judge only (log) or on",
            "off", listOf("off", "log", "on"), "string", null, null),
        ConfigKey("smart_detection", "motion", "AI detection", null, listOf("enabled", "disabled"), "string", null, null),
        ConfigKey("smart_classes", "motion", "Only send photos showing these (comma-separated), or none",
            "none", emptyList(), "string", null, null),
        ConfigKey("smart_unmatched", "motion", "A photo with none of them: keep it on the box or delete it",
            "keep", listOf("keep", "delete"), "string", null, null),
        ConfigKey("smart_night_filter", "motion", "AI filter at night; disabled sends every night photo",
            null, listOf("enabled", "disabled"), "string", null, null),
        ConfigKey("smart_resolution", "motion", "Analysis detail: auto (3D learn) or a width in pixels",
            "auto", listOf("auto", "640", "960", "1280"), "string", null, null),
        ConfigKey("smart_depth", "motion", "Learned depth, enabled with the auto analysis detail",
            null, listOf("enabled", "disabled"), "string", null, null),
    )

    fun configKey(name: String): ConfigKey? = CONFIG_SCHEMA.firstOrNull { it.name == name }

    /** Whether [command] is, or starts with, a disruptive command; case and extra spaces do not count. */
    fun isDisruptive(command: String): Boolean {
        val c = command.trim().lowercase().replace(WHITESPACE, " ")
        return COMMANDS.any { it.impact == Impact.DISRUPTIVE && (c == it.name || c.startsWith("${it.name} ")) }
    }

    /**
     * Suggestions for the raw [typed] text: every command when nothing is typed, the commands that
     * start with the text while the command is typed, then the words that may come next. Each
     * suggestion is named with the whole text so far plus its word; empty when nothing follows.
     */
    fun complete(typed: String): List<Command> {
        val text = typed.trimStart()
        if (text.isBlank()) return COMMANDS
        COMMANDS.filter { it.name.startsWith(text, ignoreCase = true) }.let { if (it.isNotEmpty()) return it }
        // The finished words, and the word being typed after them.
        val done = text.substring(0, text.lastIndexOf(' ') + 1)
        val partial = text.substring(done.length)
        val words = done.trim().split(WHITESPACE)
        // The longest command the finished words start with.
        val command = COMMANDS.filter { c ->
            val w = c.name.split(' ')
            w.size <= words.size && w.indices.all { words[it].equals(w[it], ignoreCase = true) }
        }.maxByOrNull { it.name.length } ?: return emptyList()
        val args = words.drop(command.name.split(' ').size)
        val next = when (command.name) {
            "capture" -> captureNext(args)
            "set conf" -> confNext(args)
            "set zones" -> if (args.isEmpty()) listOf(Word("none", "Clear the zones", Kind.VALUE)) else emptyList()
            else -> emptyList()
        }
        return next.filter { it.word.startsWith(partial, ignoreCase = true) }
            .map { Command(done + it.word, it.summary, command.impact, it.kind) }
    }

    private data class Word(val word: String, val summary: String, val kind: Kind)

    private val WHITESPACE = Regex("\\s+")

    /** Capture words that take a value, with what they mean. */
    private val CAPTURE_WORDS = mapOf(
        "camera" to "Camera", "size" to "Size",
        "count" to "Number of photos", "interval" to "Time between shots", "spread" to "", "before" to "",
        "duration" to "Duration (e.g. 45s)", "framerate" to "Frame rate", "videoFormat" to "Video format",
        "expo" to "Exposure", "shutter" to "Shutter speed", "iso" to "ISO",
        "isoMax" to "The highest ISO the meter may climb to", "ev" to "Exposure compensation (EV)",
        "wb" to "White balance",
    )

    /** After `capture`: the family, then its words and their closed values, the post word last. */
    private fun captureNext(args: List<String>): List<Word> {
        if (args.isEmpty()) return listOf(
            Word("image", "Photo", Kind.REQUIRED),
            Word("burst", "Burst", Kind.REQUIRED),
            Word("video", "Video", Kind.REQUIRED),
        )
        val last = args.last()
        when {
            last.equals("size", true) -> return CaptureBuilder.SIZES.map { (label, code) -> Word(code, label, Kind.VALUE) }
            last.equals("expo", true) -> return EXPO_MODES.map { Word(it, "", Kind.VALUE) }
            last.equals("wb", true) -> return WHITE_BALANCE.map { Word(it, "", Kind.VALUE) }
            last.equals("videoFormat", true) -> return VIDEO_CODECS.map { Word(it, "", Kind.VALUE) }
            // A value to type, or the post word that ends the command.
            CAPTURE_WORDS.keys.any { it.equals(last, true) } -> return emptyList()
            args.any { a -> POST.any { it.equals(a, true) } } -> return emptyList()
        }
        val family = args.first().lowercase()
        val expo = args.indexOfFirst { it.equals("expo", true) }.takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        val words = listOf("camera", "size") +
            (if (family == "burst") listOf("count", "interval", "spread", "before") else emptyList()) +
            (if (family == "video") listOf("duration", "framerate", "videoFormat") else emptyList()) +
            when {
                expo == null -> listOf("expo")
                expo.equals("manual", true) -> listOf("shutter", "iso")
                else -> listOf("isoMax", "ev")
            } + "wb"
        val options = words.filter { w -> args.none { it.equals(w, true) } }
            .map { Word(it, CAPTURE_WORDS.getValue(it), Kind.OPTION) }
        // A video always ends with keep.
        val posts = (if (family == "video") listOf("keep") else POST).map { Word(it, "After the capture", Kind.REQUIRED) }
        return options + posts
    }

    /** After `set conf`: the key, then `=`, then the key's allowed values. */
    private fun confNext(args: List<String>): List<Word> {
        if (args.isEmpty()) return CONFIG_SCHEMA.map { Word(it.name, it.description, Kind.REQUIRED) }
        val key = configKey(args[0]) ?: return emptyList()
        return when (args.size) {
            1 -> listOf(Word("=", key.description, Kind.REQUIRED))
            2 -> if (args[1] == "=") key.allowed.map { Word(it, "", Kind.VALUE) } else emptyList()
            else -> emptyList()
        }
    }
}
