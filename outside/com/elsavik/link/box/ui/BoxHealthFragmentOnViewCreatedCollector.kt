package com.elsavik.link.box.ui

import com.elsavik.link.box.BoxSheetModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Renders each emitted state in order; the next emit waits until render returns.
 */
internal class BoxHealthFragmentOnViewCreatedCollector(private val fragment: BoxHealthFragment) : FlowCollector<BoxSheetModel.State> {
    override suspend fun emit(value: BoxSheetModel.State) = fragment.render(value)
}
