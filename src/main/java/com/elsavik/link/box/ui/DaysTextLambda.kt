package com.elsavik.link.box.ui

class DaysTextLambda(private val names: List<String>) : Function1<Int, CharSequence> {
    /**
     * An index outside names throws.
     */
    override fun invoke(it: Int): CharSequence = names[it]
}
