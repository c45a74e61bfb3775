package com.elsavik.link

import androidx.startup.InitializationProvider
import java.io.Closeable
import org.robolectric.Robolectric
import stubs.backend.BackendStandIn
import stubs.box.BoxStandIn
import stubs.keystore.StandInKeyStore

/**
 * What the phone and the outside world give the app, for the runner and the tests: the backend
 * and a box on loopback with every server setting pointed at them, the phone's key store, and the
 * manifest's start-up provider (WorkManager), which Robolectric does not create.
 */
class Host : Closeable {
    val backend = BackendStandIn().start()
    val box = BoxStandIn().start()

    init {
        for (setting in listOf("link.backend", "link.updates", "link.cdn", "link.doh")) System.setProperty(setting, backend.base)
        StandInKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elsavik.link.androidx-startup")
    }

    override fun close() {
        box.stop()
        backend.stop()
        for (setting in listOf("link.backend", "link.updates", "link.cdn", "link.doh")) System.clearProperty(setting)
    }
}
