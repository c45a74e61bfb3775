package com.elsavik.link.box.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/** Creation extras for an activity-scoped ViewModel: the given producer's, else the host activity's defaults. */
class BoxSettingsExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) : () -> CreationExtras {
    /**
     * Throws IllegalStateException through requireActivity when no producer is given and the
     * fragment is detached.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
