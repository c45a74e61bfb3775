/*
 * Groups one box's identifying fields and software versions with its core, PW BE and battery
 * sub-records.
 */
package com.elsavik.link.stats

/**
 * For example, tNumber 7 gives label "T-7"; when both tNumber and imeiBox are null, label is "?".
 */
data class BoxInfo(
    val boxType: String?,
    val boxTech: Int?,
    val boxVersion: String?,
    val boxBuild: String?,
    val tNumber: Int?,
    val shellVersion: String?,
    val imeiBox: String?,
    val core: CoreInfo,
    val pwbe: PwBeInfo,
    val battery: BatteryInfo
) {
    /** Короткое наименование бокса для лейблов (tNumber, иначе imeiBox). */
    val label: String get() = tNumber?.let { "T-$it" } ?: imeiBox ?: "?"
}
