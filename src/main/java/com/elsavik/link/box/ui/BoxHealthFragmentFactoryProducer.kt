package com.elsavik.link.box.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class BoxHealthFragmentFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    /**
     * Uses the activity's default factory; requireActivity throws before the fragment is attached.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
