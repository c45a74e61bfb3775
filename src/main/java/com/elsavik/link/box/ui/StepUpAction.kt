package com.elsavik.link.box.ui

class StepUpAction(
    private val canUp: Boolean,
    private val step: (Int) -> Unit
) : Function0<Unit> {
    override operator fun invoke() {
            // canUp is fixed at construction and never rechecked.
            if (canUp) step(+1)
        }
}
