package com.elsavik.link.stats

/**
 * A serial of 12345 gives the label PW-12345, while AB12 stays AB12.
 */
data class ExtDevice(
    val connected: Boolean?, val type: String?, val serialNumber: String?,
    val version: String?, val rating: String?
) {
    /** The serial number, prefixed with "PW-" when it consists only of digits;
     *  null when there is no serial number. */
    val label: String?
        get() = serialNumber?.let { if (it.all { ch -> ch.isDigit() }) "PW-$it" else it }
}
