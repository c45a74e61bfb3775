package com.elsavik.link.box.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

// Factory for an activity-scoped ViewModel: the host activity's default factory.
class BoxSettingsViewModelFactoryProducer(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    /**
     * Read on each call; requireActivity throws while the fragment has no host activity.
     */
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}
