package com.elsavik.link.stats

import com.elsavik.link.motion.LearnedDepth

/**
 * Un paquet de configuration de la box, au format texte ou JSON ([json]).
 */
data class ConfDocument(
    val name: String,
    val date: Long,
    val cause: String?,
    val error: String?,
    val json: Boolean,
    val tNumber: Int?,
    val timezone: String?,
    /** `<Clé> = <valeur>` du gabarit. */
    val values: Map<String, String>,
    val crontab: List<String>,
    val configuration: BoxConfiguration?,
    /** Le contenu complet tel que reçu. */
    val raw: String = "",
    val request: String? = null,
    val refusals: List<ConfRefusal> = emptyList(),
    val learnedDepth: List<LearnedDepth> = emptyList(),
) {

    /**
     * Motif du refus : le texte d'erreur, sinon ce qui suit `refused` dans la cause ; « command refused »
     * si ce motif est vide, `null` si rien n'indique un refus.
     */
    val refused: String?
        get() {
            // A non-null error always counts as a refusal and takes precedence over the cause,
            // even when blank.
            if (error != null) return error.ifBlank { "command refused" }
            val match = cause?.let { REFUSED_CAUSE.find(it) } ?: return null
            // Group 2 is the text after "refused": "upload refused: busy" gives "busy", while
            // "upload refused" gives the default.
            return match.groupValues[2].ifBlank { "command refused" }
        }

    /** Vrai si la cause commence par `zones reset`. */
    val zonesReset: Boolean
        get() = cause?.startsWith("zones reset") == true

    companion object {
        /**
         * A space must come before "refused", so a cause that begins with "refused" does not
         * match.
         */
        private val REFUSED_CAUSE = Regex("^(.*?) refused:?\\s*(.*)$")
    }
}
