package com.elsavik.link.box.ui

object ColonPadded : Function1<Int, CharSequence> {
    /**
     * Pads to two digits: 5 gives ":05"; three digits are not truncated.
     */
    override fun invoke(it: Int): CharSequence = ":%02d".format(it)
}
