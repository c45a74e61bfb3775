package com.elsavik.link

import android.bluetooth.BluetoothManager
import android.hardware.biometrics.BiometricManager
import android.nfc.NfcAdapter
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.startup.InitializationProvider
import com.elsavik.link.backend.BackendAuth
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxCredential
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.update.UpdateRules
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.backend.BackendStandIn
import stubs.box.BoxGatt
import stubs.box.BoxStandIn
import stubs.keystore.StandInKeyStore

/**
 * What the phone and the outside world give the app, for the runner and the tests: the backend
 * and a box on loopback with every server setting pointed at them, the phone's key store, and the
 * manifest's start-up provider (WorkManager), which Robolectric does not create. The box is there
 * as in the field: Bluetooth is on and the box advertises, mDNS finds it and its hotspot can be
 * joined (ShadowField.kt). The phone has NFC on and a class-3 fingerprint enrolled ([touchSensor]).
 * The phone's installer takes the app's update and asks the user to confirm it ([answerInstall]);
 * its background work runs when asked to ([runDueWork]).
 */
class Host : Closeable {
    val backend = BackendStandIn().start()
    val box = BoxStandIn().start()
    /** The box's Bluetooth side, advertising from the start. */
    val gatt = BoxGatt(box)

    private val app get() = RuntimeEnvironment.getApplication()
    /** The install session waiting for the user's confirmation. */
    private var confirming: Int? = null

    init {
        SETTINGS.forEach { System.setProperty(it, backend.base) }
        // The box checks an account token with the backend.
        box.backend = backend.base
        // The photos the box sends appear in the backend's list of its photos.
        box.motion.publish = { source, camera -> backend.fleet.addPhoto(box.tNumber, source, camera) }
        StandInKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elsavik.link.androidx-startup")
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        gatt.advertise(adapter)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        field = this
        installer()
    }

    /**
     * The phone's installer. Robolectric's package parser reads an archive's manifest but cannot
     * check a signature on this JVM (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES answers
     * null), so the phone answers for the archive the app downloads with what it reads from the
     * release's bytes, certificates aside. A committed session asks the user to confirm.
     */
    private fun installer() {
        val pm = app.packageManager
        shadowOf(pm).setCanRequestPackageInstalls(true)
        val release = backend.appUpdates
        val copy = File.createTempFile("release", ".apk").apply { deleteOnExit(); writeBytes(release.apk()) }
        val downloaded = File(app.cacheDir, "updates/" + UpdateRules.apkName(release.version, release.versionCode))
        shadowOf(pm).setPackageArchiveInfo(downloaded.path, pm.getPackageArchiveInfo(copy.path, 0)!!)
        pm.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) {
                // Robolectric reports a commit as a session finished well, an abandoned one as not
                if (!success) return
                confirming = sessionId
                report(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, Intent(CONFIRM_INSTALL))
            }
        }, Handler(Looper.getMainLooper()))
    }

    /** The user accepts or cancels the installer's confirmation of the waiting session. */
    fun answerInstall(accept: Boolean) {
        val session = checkNotNull(confirming) { "no installation waits for a confirmation" }
        confirming = null
        report(session, if (accept) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE_ABORTED, null)
        // the phone now has the release installed
        if (accept) shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = backend.appUpdates.version
            longVersionCode = backend.appUpdates.versionCode
        }
    }

    /** Sends a session's status to the receiver the app committed it with. */
    private fun report(session: Int, status: Int, confirm: Intent?) {
        val shadow = Shadow.extract<ShadowPackageInstaller.ShadowSession>(app.packageManager.packageInstaller.openSession(session))
        val receiver = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver")
            .apply { isAccessible = true }.get(shadow) as android.content.IntentSender
        val fill = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
        confirm?.let { fill.putExtra(Intent.EXTRA_INTENT, it) }
        receiver.sendIntent(app, 0, fill, null, null)
    }

    /** Runs, as WorkManager does once it falls due, each piece of work the app has enqueued; their results. */
    fun runDueWork(): List<ListenableWorker.Result> {
        val wm = WorkManagerImpl.getInstance(app)
        // what was enqueued so far is written first
        java.util.concurrent.CountDownLatch(1).apply { wm.workTaskExecutor.executeOnTaskThread(::countDown) }.await()
        val due = runBlocking(Dispatchers.IO) {
            val specs = wm.workDatabase.workSpecDao()
            specs.getAllUnfinishedWork().mapNotNull { specs.getWorkSpec(it) }.filter { it.state == WorkInfo.State.ENQUEUED }
        }
        return due.map { spec ->
            val params = WorkerParameters(UUID.fromString(spec.id), spec.input, emptyList(), WorkerParameters.RuntimeExtras(),
                spec.runAttemptCount, 0, wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
                WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
                WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
            wm.configuration.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params)!!.startWork().get()
        }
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
        field = null
        BoxSession.close()
        BackendSession.close()
        box.stop()
        backend.stop()
        SETTINGS.forEach { System.clearProperty(it) }
    }

    companion object {
        private val SETTINGS = listOf("link.backend", "link.updates", "link.cdn", "link.doh")
        private const val CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL"

        /** The Host running now, whose box the phone's mDNS and Wi-Fi meet (ShadowField.kt). */
        var field: Host? = null

        /** A finger put on [view] at [from] (the view's own coordinates), moved to [to] when elsewhere, and lifted there. */
        fun press(view: android.view.View, from: PointF, to: PointF) {
            val start = android.os.SystemClock.uptimeMillis()
            val moves = if (from == to) 0 else 8
            (0..moves + 1).forEach { i ->
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; moves + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                val f = if (moves == 0) 1f else minOf(i, moves).toFloat() / moves
                MotionEvent.obtain(start, start + 20L * i, action, from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f, 0)
                    .also { view.dispatchTouchEvent(it) }.recycle()
            }
        }

        /** A sideways fling across [view], as a finger makes it: leftwards when [dx] is negative. */
        fun fling(view: android.view.View, dx: Float) =
            press(view, PointF(view.width / 2f, view.height / 2f), PointF(view.width / 2f + dx, view.height / 2f))

        /**
         * The enrolled finger on the sensor, under the fingerprint prompt [activity] shows. Robolectric's
         * own answer leaves out the CryptoObject the prompt was given, which a phone hands back
         * unlocked (and LoginActivity refuses an answer without it); so the answer, with the
         * prompt's own CryptoObject (none for a plain go-ahead), goes to the callback the prompt
         * registered, and the prompt closes.
         */
        fun touchSensor(activity: FragmentActivity) {
            val prompt = ShadowBiometricPrompt::class.java
            waitFor("the fingerprint prompt") { ReflectionHelpers.getStaticField<Any?>(prompt, "currentAuthenticateSession") != null }
            val session = ReflectionHelpers.getStaticField<Any>(prompt, "currentAuthenticateSession")
            ReflectionHelpers.setStaticField(prompt, "currentAuthenticateSession", null)
            val callback = ReflectionHelpers.getField<android.hardware.biometrics.BiometricPrompt.AuthenticationCallback>(session, "callback")
            val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
            val crypto = ReflectionHelpers.callInstanceMethod<androidx.biometric.BiometricPrompt.CryptoObject?>(model, "getCryptoObject")
            val result = ReflectionHelpers.callConstructor(
                android.hardware.biometrics.BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(android.hardware.biometrics.BiometricPrompt.CryptoObject::class.java,
                    crypto?.cipher?.let { android.hardware.biometrics.BiometricPrompt.CryptoObject(it) }),
                ClassParameter.from(Int::class.javaPrimitiveType, android.hardware.biometrics.BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
            callback.onAuthenticationSucceeded(result)
            repeat(20) { Thread.sleep(25); ShadowLooper.idleMainLooper() }
        }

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
