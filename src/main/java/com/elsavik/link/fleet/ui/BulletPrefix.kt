package com.elsavik.link.fleet.ui

/** Préfixe un bullet "•" à chaque ligne. */
internal object BulletPrefix : (String) -> CharSequence {
    /**
     * Works as a line transform, for example in joinToString: "a" becomes "• a".
     */
    override fun invoke(line: String) = "• $line"
}
