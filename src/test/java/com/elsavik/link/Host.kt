package com.elsavik.link

import android.os.Looper
import androidx.startup.InitializationProvider
import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxCredential
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.fleet.FleetStore
import java.io.Closeable
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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
        SETTINGS.forEach { System.setProperty(it, backend.base) }
        // The box checks an account token with the backend.
        box.backend = backend.base
        // The photos the box sends appear in the backend's list of its photos.
        box.motion.publish = { source, camera -> backend.fleet.addPhoto(box.tNumber, source, camera) }
        StandInKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elsavik.link.androidx-startup")
    }

    /** Opens a backend session for [user], as the sign-in screen does after a grant. */
    fun signIn(user: String = "ines", password: String = "field-2024") = runBlocking {
        val g = BackendAuth.authenticate(user, password) as BackendAuth.Outcome.Granted
        BackendSession.open(g.username, g.group, g.token, g.expiresAt, g.refreshToken)
    }

    /** Opens the direct link to the box, in offline mode, as the connect screen and the hub do. */
    fun linkBox(): BoxApi {
        val api = BoxApi(box.host, box.port).apply { auth(BoxCredential.Ticket(box.issueTicket())) }
        BoxSession.open(api)
        BoxSession.offlineConfiguration = true
        return api
    }

    override fun close() {
        // Robolectric drops the main looper after a test; a fleet refresh still waiting on it would
        // keep the store's single-flight lock for the next test.
        waitFor("the fleet refresh to end") { !FleetStore.state.value.refreshing }
        BoxSession.close()
        BackendSession.close()
        box.stop()
        backend.stop()
        SETTINGS.forEach { System.clearProperty(it) }
    }

    companion object {
        private val SETTINGS = listOf("link.backend", "link.updates", "link.cdn", "link.doh")

        /** Runs the main looper (and its clock) until [done] holds, for at most 15 s. */
        fun waitFor(what: String, done: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
        }
    }
}
