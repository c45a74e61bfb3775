package com.elsavik.link.box.ui

class TimeStepAction(
    private val step: (Int) -> Unit,
    private val delta: Int
) : Function0<Unit> {
    /**
     * The delta is passed unchanged, with no bounds check here.
     */
    override operator fun invoke() = step(delta)
}
