package com.elsavik.link.stats

/**
 * Короткое описание самого бокса — модель, прошивки и версия — для подписи к графику.
 *
 * @param product модель: тип+tech устройства ([BoxInfo.boxType]/boxTech).
 * @param coreFirmware прошивка core ([BoxInfo.core]); `null`, если неизвестна.
 * @param pwbeFirmware прошивка модуля PW BE ([BoxInfo.pwbe]); может быть `null`
 *   даже при известном core.
 */
data class BoxIdentity(
    val product: String?,
    val coreFirmware: String?,
    val pwbeFirmware: String?,
    /** Версия бокса; в [label] выводится рядом с product. */
    val boxVersion: String? = null
) {
    /**
     * Blank pieces drop out. Product "Router3", version "2.1", core "5.0" and no PW-BE give
     * "Router3 2.1 · core 5.0"; if every piece is absent, the label is null.
     */
    val label: String? get() = listOfNotNull(
        listOfNotNull(product, boxVersion).joinToString(" ").ifBlank { null },
        coreFirmware?.let { "core $it" },
        pwbeFirmware?.let { "PW-BE $it" }
    ).joinToString(" · ").ifBlank { null }

    /** Известны модель и обе прошивки. */
    val isComplete: Boolean get() = product != null && coreFirmware != null && pwbeFirmware != null

    companion object {
        /** Тип с заглавной первой буквой, к нему дописывается tech, если он
         *  положительный; `null`, если тип неизвестен. */
        internal fun product(type: String?, tech: Int?): String? {
            val known = known(type) ?: return null
            val label = known.replaceFirstChar { it.uppercase() }
            // Zero or negative tech is left off: ("router", 3) gives "Router3", and ("router", 0)
            // gives "Router".
            return if (tech != null && tech > 0) "$label$tech" else label
        }

        /** Берёт из [docs] первый известный product, первые известные
         *  core/PW-BE и boxVersion первого документа с известной прошивкой core;
         *  `null`, если подписать нечего. */
        fun of(docs: List<StatsDocument>): BoxIdentity? {
            val infos = docs.map { it.info }
            // Each field can come from a different document. boxVersion stays null when no
            // document has a known core.
            val id = BoxIdentity(
                product = infos.firstNotNullOfOrNull { product(it.boxType, it.boxTech) },
                coreFirmware = infos.firstNotNullOfOrNull { known(it.core.firmwareVersion) },
                pwbeFirmware = infos.firstNotNullOfOrNull { known(it.pwbe.firmwareVersion) },
                boxVersion = infos.firstOrNull { known(it.core.firmwareVersion) != null }
                    ?.let { known(it.boxVersion) }
            )
            return id.takeIf { it.label != null }
        }

        /** Обрезанное значение; `null` для пустого, "unknown" и "null". */
        private fun known(v: String?): String? {
            val trimmed = v?.trim()
            // "unknown" is matched ignoring case but "null" is not, so "NULL" counts as a real
            // value.
            return trimmed?.takeIf { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) && it != "null" }
        }
    }
}
