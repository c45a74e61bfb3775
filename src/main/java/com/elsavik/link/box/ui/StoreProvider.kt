package com.elsavik.link.box.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class StoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {

    /**
     * The store is read from the activity on each call, not at construction.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
