package com.elsavik.link.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import com.elsavik.link.R
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.HttpTrace
import com.elsavik.link.util.ResilientDns
import com.elsavik.link.util.endpoint
import com.elsavik.link.util.traced
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks for a newer build, downloads it and installs it.
 *
 * The status lives in a [StateFlow] rather than in callbacks, and each of
 * check, download and installation runs at most once at a time. Downloaded
 * archives are kept in the cache, so a failed installation does not need
 * another download.
 */
object AppUpdater {

    private const val LOG = "Update"

    sealed interface State {
        /** Nothing asked about yet. */
        object Idle : State
        object Checking : State
        /**
         * [checkedAt] is `System.currentTimeMillis()` of the answer, so that
         * consecutive checks with the same outcome still differ.
         */
        data class UpToDate(val checkedAt: Long) : State
        /**
         * The check failed, with a readable [reason]. [at] for the same reason
         * as [UpToDate].
         */
        data class CheckFailed(val reason: String, val at: Long) : State
        /**
         * A newer build exists, but it is signed with other keys than this
         * installation and cannot be installed over it.
         */
        data class Incompatible(val manifest: UpdateManifest) : State
        data class Available(val manifest: UpdateManifest) : State
        data class Downloading(val manifest: UpdateManifest, val bytes: Long) : State
        data class ReadyToInstall(val manifest: UpdateManifest, val apk: File) : State
        /**
         * Android wants a confirmation; [confirm] is the intent that shows it.
         */
        data class AwaitingConfirmation(val manifest: UpdateManifest, val apk: File, val confirm: Intent) : State
        data class Installing(val manifest: UpdateManifest, val apk: File) : State
        /** [cancelled] marks an installation cancelled on Android's screen,
         *  as opposed to a real failure. */
        data class Failed(
            val manifest: UpdateManifest,
            val reason: String,
            val cancelled: Boolean = false,
        ) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /**
     * Lives in the process, not in a screen. The supervisor keeps a failed
     * job from cancelling the scope and with it every later job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The running check, download and installation. Each is gated, so the
     *  buttons can be tapped as often as one likes without accumulating jobs. */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    private var installJob: Job? = null

    /**
     * The call of the current download, also reachable from outside the
     * coroutine: cancelling it lets a blocking read break off.
     */
    @Volatile
    private var downloadCall: Call? = null

    /**
     * The install session this process committed last. Status reports for
     * other sessions are only logged.
     */
    @Volatile
    private var currentSession = -1

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(ResilientDns).traced()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * For the small manifest: the whole call may take at most 20 seconds.
     * The download uses the plain client, so a large file over a slow link
     * does not run into this limit.
     */
    private val manifestClient: OkHttpClient by lazy {
        // newBuilder() shares the connection pool and the interceptors of client, with only the
        // call timeout added.
        client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
    }

    private const val PREFS = "app_update"
    private const val KEY_SNOOZE_CODE = "snooze_version_code"
    private const val KEY_SNOOZE_AT = "snooze_at"
    private const val KEY_LAST_CODE = "last_version_code"
    private const val KEY_LAST_NAME = "last_version_name"

    @Volatile
    private var prefs: SharedPreferences? = null

    /**
     * Set at startup when the version code has grown compared to the last
     * recorded run, to the name of the version now installed.
     */
    @Volatile
    private var updatedTo: String? = null

    /** The address of the update manifest, from the app's resources. */
    fun manifestUrl(context: Context): HttpUrl =
        endpoint("link.updates", context.getString(R.string.update_manifest_url)).toHttpUrl()

    /** The download link of the newest archive, next to the manifest. */
    fun installPageUrl(context: Context): String =
        manifestUrl(context).resolve("latest.apk").toString()

    /** Subdirectory of the cache that holds downloaded archives. */
    private const val DIR = "updates"

    /**
     * Records the installed version, notes whether an update happened since
     * the last run and drops archives that are no longer of use.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        val code = installedVersionCode(app)
        val name = installedVersionName(app)
        val last = p.getLong(KEY_LAST_CODE, -1L)
        // Only a strictly larger code counts as an update, and only if a code was recorded before.
        // For example, last 41 and code 42 sets updatedTo. A first run (last -1), an unchanged
        // code or a downgrade sets nothing.
        if (last in 1 until code) {
            val previous = p.getString(KEY_LAST_NAME, "?")
            AppLog.i(LOG, "updated from $previous ($last) to $name ($code)")
            updatedTo = name
        }
        // Also written on a downgrade, so the next comparison starts from the code actually
        // installed.
        if (last != code) p.edit().putLong(KEY_LAST_CODE, code).putString(KEY_LAST_NAME, name).apply()
        scope.launch {
            // Only archives of versions newer than the installed one are kept;
            // everything else is left over from earlier updates.
            File(app.cacheDir, DIR).listFiles()?.forEach { file ->
                val fileCode = UpdateRules.versionCodeOf(file.name)
                // A name for which versionCodeOf gives null is dropped as well, as is every
                // archive not newer than the running code. For example, with code 42 an archive
                // for 42 goes and one for 43 stays.
                if (fileCode == null || fileCode <= code) {
                    AppLog.d(LOG, "dropping ${file.name} (${HttpTrace.bytes(file.length())})")
                    file.delete()
                }
            }
        }
    }

    /**
     * The version code of what actually runs here, read from the package
     * manager; -1 if it cannot be read.
     */
    fun installedVersionCode(context: Context): Long = packageInfo(context, 0)?.let(::versionCodeOf) ?: -1

    fun installedVersionName(context: Context): String = packageInfo(context, 0)?.versionName ?: "?"

    /** Pause after a successful check. */
    private const val CHECK_INTERVAL_MS = 3_600_000L

    /** Pause after a failed check. */
    private const val RETRY_AFTER_FAILURE_MS = 300_000L

    /**
     * When the next check is due ([System.currentTimeMillis]).
     */
    @Volatile
    private var nextCheckAt = 0L

    /**
     * Checks only once [nextCheckAt] has passed.
     */
    fun checkIfDue(context: Context) {
        // nextCheckAt starts at 0, so the first call in a process always checks.
        if (System.currentTimeMillis() < nextCheckAt) return
        check(context, "due")
    }

    /** Starts a check, unless one is running or an update is already under way. */
    fun check(context: Context, cause: String) {
        val app = context.applicationContext
        synchronized(this) {
            // A check never replaces Downloading, ReadyToInstall, AwaitingConfirmation or
            // Installing with Checking. Available, Failed and Incompatible are not busy, so a
            // check may replace them.
            if (checkJob?.isActive == true || busy(_state.value)) return
            _state.value = State.Checking
            checkJob = scope.launch { runCheck(app, cause) }
        }
    }

    private fun busy(state: State) =
        state is State.Downloading || state is State.ReadyToInstall ||
            state is State.AwaitingConfirmation || state is State.Installing

    private fun runCheck(app: Context, cause: String) {
        val url = manifestUrl(app)
        val installed = installedVersionCode(app)
        val started = System.currentTimeMillis()
        // runCatching would also swallow CancellationException.
        val result = try {
            Result.success(fetchManifest(url))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        // A failed check retries after RETRY_AFTER_FAILURE_MS and a successful one after
        // CHECK_INTERVAL_MS. For example, an answer at t makes the next due check t + 300 000 ms
        // after a failure, or t + 3 600 000 ms after success.
        val answered = System.currentTimeMillis()
        result.exceptionOrNull()?.let { error ->
            nextCheckAt = answered + RETRY_AFTER_FAILURE_MS
            // NothingPublished is itself an IOException, so it has to be tested before any broader
            // IOException handling.
            val reachedButEmpty = error is NothingPublished
            val reason = when {
                reachedButEmpty -> "no update published on the server"
                error is IllegalArgumentException -> "unreadable answer from the server"
                else -> "update server unreachable"
            }
            // Nothing published is no failure of the check.
            if (reachedButEmpty) AppLog.i(LOG, "check ($cause): nothing at $url")
            else AppLog.w(LOG, "check ($cause) failed after ${AppLog.elapsed(answered - started)}: ${error.javaClass.simpleName}: ${error.message}")
            _state.value = State.CheckFailed(reason, answered)
        }
        result.getOrNull()?.let { manifest ->
            nextCheckAt = answered + CHECK_INTERVAL_MS
            // A newer build is only offered if it can be installed over this
            // copy: one signed with other keys is reported as incompatible.
            val next = when {
                // A published code equal to or lower than the installed one counts as up to date.
                !manifest.isNewerThan(installed) -> {
                    AppLog.i(LOG, "check ($cause): up to date (installed $installed, published ${manifest.version} (${manifest.versionCode}))")
                    State.UpToDate(answered)
                }
                // A manifest without signerSha256 skips this test and is offered as Available.
                // verifyArchive still compares the archive's signers after the download.
                manifest.signerSha256 != null &&
                    !UpdateRules.signersCompatible(installedSigners(app), setOf(manifest.signerSha256)) -> {
                    AppLog.w(LOG, "check ($cause): ${manifest.version} (${manifest.versionCode}) published, signed ${shortDigests(setOf(manifest.signerSha256))}, this copy is signed ${shortDigests(installedSigners(app))}: cannot update in place")
                    State.Incompatible(manifest)
                }
                else -> {
                    AppLog.i(LOG, "check ($cause): ${manifest.version} (${manifest.versionCode}) available, installed $installed, ${HttpTrace.bytes(manifest.size)}")
                    State.Available(manifest)
                }
            }
            _state.value = next
        }
    }

    private class NothingPublished : IOException("no manifest")

    private fun fetchManifest(url: HttpUrl): UpdateManifest =
        // Asks past any cache on the way.
        manifestClient.newCall(
            Request.Builder().url(url).header("Cache-Control", "no-cache").build(),
        ).execute().use { response ->
            // A 404 means nothing has been published yet.
            if (response.code == 404) throw NothingPublished()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            /**
             * A missing body is passed to parse as an empty string.
             */
            val body = response.body?.string().orEmpty()
            UpdateManifest.parse(body, url)
        }

    /** How long "Later" holds. After that the offer comes back on its own. */
    private const val SNOOZE_MS = 6 * 3_600_000L

    /**
     * Dismisses the announced version for [SNOOZE_MS]. The dismissal applies to
     * this version code only: a newer one is offered again.
     */
    fun snooze(manifest: UpdateManifest) {
        // Before init() prefs is null and the snooze is silently not stored; isSnoozed then
        // answers false.
        prefs?.edit()
            ?.putLong(KEY_SNOOZE_CODE, manifest.versionCode)
            ?.putLong(KEY_SNOOZE_AT, System.currentTimeMillis())
            ?.apply()
        AppLog.i(LOG, "“Later” for ${manifest.version}: not offered again for ${AppLog.elapsed(SNOOZE_MS)}")
    }

    fun isSnoozed(manifest: UpdateManifest): Boolean {
        val p = prefs ?: return false
        return UpdateRules.isSnoozed(
            p.getLong(KEY_SNOOZE_CODE, -1),
            p.getLong(KEY_SNOOZE_AT, 0),
            manifest.versionCode,
            System.currentTimeMillis(),
        )
    }

    /** Whether the app may ask Android to install packages. */
    fun canInstall(context: Context) = context.packageManager.canRequestPackageInstalls()

    fun download(context: Context, manifest: UpdateManifest) {
        val app = context.applicationContext
        synchronized(this) {
            // Gated on the job only, not on the state: the state becomes Downloading with 0 bytes
            // right away, so progress starts from zero.
            if (downloadJob?.isActive == true) return
            _state.value = State.Downloading(manifest, 0)
            downloadJob = scope.launch { runDownload(app, manifest) }
        }
    }

    /** Cancels the running download. Cancels the call at the same time,
     *  so that a stalling transfer actually lets go. */
    fun cancelDownload() {
        // downloadJob is never cleared, so calling this after the download has ended cancels a
        // finished job, which has no effect.
        val job = downloadJob ?: return
        job.cancel(CancellationException("cancelled by the technician"))
        downloadCall?.cancel()
    }

    private suspend fun runDownload(app: Context, m: UpdateManifest) {
        val started = System.currentTimeMillis()
        // SignerMismatch is itself an UpdateException, so its catch must stay ahead of the general
        // Exception catch, or it would be reported as Failed instead of Incompatible.
        try {
            val apk = fetchApk(app, m)
            verifyArchive(app, m, apk)
            AppLog.i(LOG, "${m.version} downloaded and verified in ${AppLog.elapsed(System.currentTimeMillis() - started)}: ${apk.name}")
            _state.value = State.ReadyToInstall(m, apk)
        } catch (e: CancellationException) {
            // Not an error: the update is offered again.
            AppLog.i(LOG, "download of ${m.version} abandoned after ${AppLog.elapsed(System.currentTimeMillis() - started)}: ${e.message}")
            _state.value = State.Available(m)
            // Rethrown so that the coroutine still ends as cancelled after the state has been
            // reset.
            throw e
        } catch (e: SignerMismatch) {
            AppLog.w(LOG, "download of ${m.version}: ${e.message}")
            _state.value = State.Incompatible(m)
        } catch (e: Exception) {
            // An UpdateException already carries a readable reason.
            val reason = if (e is UpdateException) e.message!! else "download interrupted (${e.javaClass.simpleName})"
            AppLog.w(LOG, "download of ${m.version} failed after ${AppLog.elapsed(System.currentTimeMillis() - started)}: ${e.javaClass.simpleName}: ${e.message}")
            _state.value = State.Failed(m, reason)
        } finally {
            // Forget the call whatever the outcome.
            downloadCall = null
        }
    }

    private suspend fun fetchApk(app: Context, m: UpdateManifest): File {
        val dir = File(app.cacheDir, DIR).apply { mkdirs() }
        val target = File(dir, UpdateRules.apkName(m.version, m.versionCode))

        // What is there still counts only if it is the announced file. The size
        // check is cheap, the hash check is the actual assurance of the content.
        if (target.length() == m.size && sha256(target) == m.sha256) {
            // The size is compared first, so a file of the wrong length is never hashed. A missing
            // file has length 0.
            AppLog.i(LOG, "${target.name} already downloaded")
            return target
        }
        // Everything else in the directory goes, leftover partial files included.
        dir.listFiles()?.forEach { if (it != target) it.delete() }
        // Written next to the target and renamed once complete and verified.
        val part = File(dir, "${target.name}.part")
        // Each attempt starts a fresh digest; a partial file from before is never resumed.
        val digest = MessageDigest.getInstance("SHA-256")
        // The call is published before execute() so that cancelDownload() can cancel it even while
        // it is still connecting; runDownload's finally clears it again whatever the outcome.
        val http = client.newCall(Request.Builder().url(m.url).build()).also { downloadCall = it }
        val response = try {
            http.execute()
        } catch (e: IOException) {
            // The same rule as below: if the job was cancelled while connecting, the cancellation
            // replaces the IOException.
            part.delete()
            // If the job was cancelled, the cancellation wins over the error.
            currentCoroutineContext().ensureActive()
            throw e
        } catch (e: Exception) {
            part.delete()
            throw e
        }
        try {
            response.use { resp ->
                if (!resp.isSuccessful) throw UpdateException("the server answered HTTP ${resp.code} for the app file")
                val body = resp.body ?: throw UpdateException("empty answer from the server")
                val total = FileOutputStream(part).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var written = 0L
                        // Starting at 0 makes the first chunk report at once, since now minus 0 is
                        // far above 250. After that, at most about four updates per second.
                        var reported = 0L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            written += read
                            // Checked on every chunk, so an oversized body stops within one buffer
                            // (64 KiB) of the announced size instead of filling the cache.
                            if (written > m.size) throw UpdateException("the app file is larger than announced")
                            // Progress is reported at most every 250 ms.
                            val now = System.currentTimeMillis()
                            if (now - reported >= 250) {
                                _state.value = State.Downloading(m, written)
                                reported = now
                            }
                        }
                        written
                    }
                }
                // Covers a cancellation during the last read, which ends the loop normally rather
                // than by exception.
                currentCoroutineContext().ensureActive()

                // A short body ends the loop without error; this is where it is caught. For
                // example, 900 000 of 1 000 000 bytes fails here.
                if (total != m.size) throw UpdateException("download incomplete (${HttpTrace.bytes(total)} of ${HttpTrace.bytes(m.size)})")
                // The hash is taken over the bytes as they were streamed, so the file is not read
                // a second time.
                if (UpdateRules.hex(digest.digest()) != m.sha256) throw UpdateException("the downloaded file is corrupt (checksum differs)")

                // The target name is given only to a file whose size and SHA-256 both matched.
                // This is what lets the early return above trust an existing target after a size
                // and hash check alone.
                if (!part.renameTo(target)) throw UpdateException("could not store the downloaded file")
                // Reports the full size, which the throttle may have skipped.
                _state.value = State.Downloading(m, total)
                return target
            }
        } catch (e: IOException) {
            // OkHttp reports a cancelled call as an IOException: if the job
            // was cancelled, the cancellation wins over the error.
            part.delete()
            // Cancelling the call makes the blocking read fail with an IOException. ensureActive()
            // turns that into the job's CancellationException, so runDownload reports an abandoned
            // download (back to Available) rather than a failed one.
            currentCoroutineContext().ensureActive()
            throw e
        } catch (e: Exception) {
            // Also covers UpdateException, so no rejected partial file stays behind.
            part.delete()
            throw e
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return UpdateRules.hex(digest.digest())
    }

    private open class UpdateException(message: String) : Exception(message)

    /** A signature that does not match this installation, as opposed to a
     *  damaged download. */
    private class SignerMismatch(message: String) : UpdateException(message)

    /**
     * Checks the downloaded archive before it reaches the PackageInstaller:
     * package name, version code and signers must fit this installation.
     */
    private fun verifyArchive(app: Context, m: UpdateManifest, apk: File) {
        // GET_SIGNING_CERTIFICATES from API 28 on, the deprecated GET_SIGNATURES before.
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        val found = app.packageManager.getPackageArchiveInfo(apk.path, flags)
            ?: throw UpdateException("the downloaded file is not an Android app")

        /**
         * getPackageArchiveInfo parsed the file; any other package name ends the update before the
         * installer sees it.
         */
        if (found.packageName != app.packageName) {
            throw UpdateException("the downloaded file is ${found.packageName}, not DVB Link")
        }
        val archiveCode = versionCodeOf(found)
        if (archiveCode != m.versionCode) {
            throw UpdateException("the downloaded file is version $archiveCode, the server announced ${m.versionCode}")
        }

        val archiveSigners = signersOf(found)
        val installedSigners = installedSigners(app)
        // Certificates that cannot be read from the archive are only noted
        // here; the comparison below decides whether that is acceptable.
        if (archiveSigners.isEmpty()) {
            AppLog.w(LOG, "${apk.name}: certificates unreadable on API ${Build.VERSION.SDK_INT}, Android will check them")
        }
        /**
         * An empty archive set, when the certificates could not be read, is passed on as it is;
         * signersCompatible alone decides.
         */
        if (!UpdateRules.signersCompatible(installedSigners, archiveSigners)) {
            throw SignerMismatch(
                "signed ${shortDigests(archiveSigners)}, this copy ${shortDigests(installedSigners)}",
            )
        }
    }

    /**
     * Installs the archive through a PackageInstaller session; Android reports
     * the outcome to [InstallResultReceiver], which hands it to [onSessionStatus].
     */
    fun install(context: Context, manifest: UpdateManifest, apk: File) {
        val app = context.applicationContext
        synchronized(this) {
            if (installJob?.isActive == true) return
            _state.value = State.Installing(manifest, apk)
            installJob = scope.launch { runInstall(app, manifest, apk) }
        }
    }

    private fun runInstall(app: Context, m: UpdateManifest, apk: File) {
        try {
            // Sessions this app left behind earlier are abandoned first.
            val installer = app.packageManager.packageInstaller
            // Each abandon is wrapped separately, so one session that cannot be abandoned does not
            // stop the rest or the new session.
            installer.mySessions.filter { it.appPackageName == app.packageName }.forEach {
                AppLog.d(LOG, "abandoning earlier session ${it.sessionId}")
                runCatching { installer.abandonSession(it.sessionId) }
            }

            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(app.packageName)
                // The size is declared so that the installer knows the length up front; openWrite
                // below uses the same length.
                setSize(apk.length())
                // From Android 12 on, install without a confirmation where
                // Android allows that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Where Android does not grant this, the session still reports
                    // STATUS_PENDING_USER_ACTION with a confirmation intent.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            // currentSession is set before commit, so a status report that arrives right after
            // commit already matches this session and is not dismissed as foreign.
            val sessionId = installer.createSession(params).also { currentSession = it }
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        input.copyTo(out, 256 * 1024)
                        // Otherwise commit could sign off on a file whose last
                        // buffers are still in the page cache.
                        session.fsync(out)
                    }
                }
                val receiver = Intent(app, InstallResultReceiver::class.java)
                // The session id serves as request code, so each session gets its own
                // PendingIntent rather than one reused for every session.
                val pending = PendingIntent.getBroadcast(
                    app, sessionId, receiver,
                    // MUTABLE: the PackageInstaller sets its EXTRA_STATUS
                    // into the fill-in intent. On S and newer the intent
                    // would otherwise arrive empty.
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
                )
                session.commit(pending.intentSender)
            }
            AppLog.i(LOG, "session $sessionId committed: ${m.version} (${m.versionCode}), ${HttpTrace.bytes(apk.length())}; Android takes over")
        } catch (e: Exception) {
            AppLog.w(LOG, "installation of ${m.version} could not start: ${e.javaClass.simpleName}: ${e.message}")
            _state.value = State.Failed(m, "Android could not start the installation")
        }
    }

    /**
     * Routes a status Android reported for an install session. Reports for
     * sessions other than the one this process committed last are only logged.
     */
    internal fun onSessionStatus(
        status: Int,
        message: String?,
        confirm: android.content.Intent?,
        sessionId: Int,
    ) {
        // currentSession is -1 in a fresh process, so reports arriving then are not treated as
        // answers to this process.
        if (!UpdateRules.answersCurrentSession(sessionId, currentSession)) {
            if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
                AppLog.i(LOG, "installation reported done for session $sessionId (to the updated app)")
            } else {
                AppLog.d(LOG, "status $status for session $sessionId ignored (this process waits on $currentSession): $message")
            }
            return
        }

        // Manifest and archive are known only while Installing or AwaitingConfirmation. In any
        // other state they are null and the branches below only log.
        val current = _state.value
        val manifest = when (current) {
            is State.Installing -> current.manifest
            is State.AwaitingConfirmation -> current.manifest
            else -> null
        }
        val apk = when (current) {
            is State.Installing -> current.apk
            is State.AwaitingConfirmation -> current.apk
            else -> null
        }
        when (status) {
            android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                AppLog.i(LOG, "Android asks for confirmation")
                // Without a confirmation intent the state stays Installing.
                if (manifest != null && apk != null && confirm != null) {
                    _state.value = State.AwaitingConfirmation(manifest, apk, confirm)
                }
            }
            // Success leaves the state as it is.
            android.content.pm.PackageInstaller.STATUS_SUCCESS -> {
                val version = manifest?.version ?: "?"
                AppLog.i(LOG, "installed $version")
            }
            android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED -> {
                val version = manifest?.version ?: "?"
                AppLog.i(LOG, "installation of $version cancelled on Android's screen ($message)")
                if (manifest != null) {
                    _state.value = State.Failed(manifest, UpdateRules.installFailureReason(status), cancelled = true)
                }
            }
            else -> {
                val version = manifest?.version ?: "?"
                AppLog.w(LOG, "installation of $version failed: status $status, $message")
                if (manifest != null) {
                    _state.value = State.Failed(manifest, UpdateRules.installFailureReason(status))
                }
            }
        }
    }

    /** Reports that the confirmation screen could not be opened, as a failure
     *  of the current session. */
    internal fun confirmationCouldNotOpen(message: String?) {
        // Passes currentSession so the report gets past the session filter. STATUS_FAILURE ends in
        // the general failure branch.
        onSessionStatus(
            android.content.pm.PackageInstaller.STATUS_FAILURE,
            message,
            null,
            currentSession,
        )
    }

    /** Goes back to Available after a failure or from a downloaded archive
     *  that was not installed. */
    fun backToAvailable(manifest: UpdateManifest) {
        val current = _state.value
        // From any other state this does nothing; in particular, a running download or
        // installation is not interrupted.
        if (current is State.Failed || current is State.ReadyToInstall) {
            _state.value = State.Available(manifest)
        }
    }

    /** Called once the confirmation screen has been started: the state goes
     *  back to installing, if it has not changed meanwhile. */
    fun confirmationLaunched(s: State.AwaitingConfirmation) {
        // compareAndSet compares by equals, and State's data classes compare by value. If a status
        // report replaced the state meanwhile (for example with Failed), that newer state is kept
        // and not overwritten with Installing.
        if (_state.compareAndSet(s, State.Installing(s.manifest, s.apk))) {
            AppLog.d(LOG, "confirmation screen shown")
        }
    }

    private fun packageInfo(context: Context, flags: Int): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, flags)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * longVersionCode from API 28 on, the deprecated versionCode before.
     */
    @Suppress("DEPRECATION")
    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()

    /**
     * Chosen once, when the object is initialised, from the running API level.
     */
    private val signingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }

    private fun installedSigners(context: Context): Set<String> =
        packageInfo(context, signingFlags)?.let(::signersOf) ?: emptySet()

    /**
     * Each 64-character hex digest is cut to its first 12 characters followed by "…". An empty set
     * shows as "(unknown)".
     */
    private fun shortDigests(digests: Set<String>) =
        digests.joinToString { it.take(12) + "…" }.ifEmpty { "(unknown)" }

    @Suppress("DEPRECATION")
    private fun signersOf(info: PackageInfo): Set<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // signingInfo may be null, for example for an archive whose certificates could not be
        // read; that yields an empty set.
        val signing = info.signingInfo
        val signatures = if (signing != null) {
            // With several signers the current ones; otherwise the certificate
            // history, which also holds rotated keys.
            if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory
        } else {
            null
        }
        (signatures ?: emptyArray()).map { UpdateRules.sha256Hex(it.toByteArray()) }.toSet()
    } else {
        (info.signatures ?: emptyArray()).map { UpdateRules.sha256Hex(it.toByteArray()) }.toSet()
    }

    /**
     * The version name noted at startup after an update, if any. Read once
     * and then forgotten.
     */
    fun consumeUpdatedNotice(): String? = updatedTo.also { updatedTo = null }
}
