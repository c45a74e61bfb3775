package com.elsavik.link.box.ui

class StepDownAction(
    private val canDown: Boolean,
    private val step: (Int) -> Unit
) : Function0<Unit> {
    override operator fun invoke() {
            // canDown is fixed at construction and never rechecked.
            if (canDown) step(-1)
        }
}
