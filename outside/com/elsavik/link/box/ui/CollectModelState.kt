package com.elsavik.link.box.ui

private suspend fun BoxSettingsFragment.collectModelState() {
    // Re-renders the fragment on every emitted state for as long as collection runs.
    model.state.collect { render(it) }
}
