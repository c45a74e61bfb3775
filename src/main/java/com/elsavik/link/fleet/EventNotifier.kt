package com.elsavik.link.fleet

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.elsavik.link.R
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.fleet.ui.GalleryActivity
import com.elsavik.link.recognition.PhotoFacts
import com.elsavik.link.recognition.PhotoFilter
import com.elsavik.link.util.AppLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Event notifications.
 *
 * A WorkManager round runs every [PERIOD_MIN] minutes, lists the photos each box took since the last round, reads each photo's [PhotoFacts], and notifies those the chosen [PhotoFilter] keeps.
 */
object EventNotifier {

    const val CHANNEL = "events"

    private const val WORK = "event-notifications"
    /**
     * WorkManager does not run periodic work more often than every 15 minutes.
     */
    const val PERIOD_MIN = 15L

    /** Most pages read for one box in one round. */
    private const val MAX_PAGES = 5

    private const val LOG = "Events"

    /** Stable id, so the paused notice is replaced rather than piled up. */

    private const val PAUSED_ID = 7001

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The name and description are set only when the channel is first created.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.events_channel), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = ctx.getString(R.string.events_channel_desc) },
        )
    }

    /**
     * Whether notifications may be posted: permission granted and notifications enabled. Never asks for the permission.
     */
    fun canPost(ctx: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /**
     * The permission check alone, repeated right before notifying: the permission can be revoked while a round is running.
     */
    private fun allowed(ctx: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun schedule(ctx: Context) {
        ensureChannel(ctx)
        // Rounds wait until a network connection is available.
        val request = PeriodicWorkRequestBuilder<Round>(PERIOD_MIN, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves a schedule that already exists untouched, so calling this again does not
        // restart the period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
        // The paused notice goes together with the worker that raised it.
        NotificationManagerCompat.from(ctx).cancel(PAUSED_ID)
    }

    /**
     * Schedules the rounds again if notifications are switched on.
     */
    fun restore(ctx: Context) {
        if (EventFilter.get(ctx).notify) schedule(ctx)
    }

    /**
     * One box for one round. Returns the number of notifications raised (0 or 1).

     * A box without a watermark gets one set to now and announces nothing, so existing footage is never taken for new events.
     */
    private suspend fun box(ctx: Context, id: Int, kind: PhotoFilter, zone: TimeZone): Int {
        val watermark = EventFilter.seen(ctx, id)
        if (watermark == null) {
            EventFilter.setSeen(ctx, id, System.currentTimeMillis())
            return 0
        }
        // At most MAX_PAGES pages, keeping only photos newer than the watermark.
        val photos = buildList {
            var page = 1
            while (true) {
                val batch = PhotoLibrary.since(id, watermark, zone, page)
                addAll(batch.photos.filter { it.takenAt > watermark })
                if (!batch.hasMore || page >= MAX_PAGES) break
                page++
            }
        }
        if (photos.isEmpty()) return 0

        // `top` follows the photos actually read, so the watermark stops before one that could not be read.

        var top = watermark
        val matched = ArrayList<FleetPhoto>()
        // `distinctBy`: the same shot may be listed more than once.

        for (photo in photos.distinctBy { it.hash }.sortedBy { it.takenAt }) {
            // ALL reads nothing, so it needs no facts.
            val facts = if (kind == PhotoFilter.ALL) {
                null
            } else {
                try {
                    PhotoFacts.read(ctx, photo)
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the worker is not swallowed by the catch below.
                    throw e
                } catch (e: Exception) {
                    // A photo that cannot be read is retried next round: the watermark stays behind it.
                    AppLog.w(LOG, "T-$id photo ${photo.hash.take(8)} unreadable, retried next round: ${e.message}")
                    // Photos are sorted oldest first, so this stops the round at the first
                    // unreadable one: later photos wait too, even when readable, and the watermark
                    // never passes a photo that was not read.
                    break
                }
            }
            // A null from keeps counts as not kept.
            if (kind.keeps(facts) == true) matched += photo
            // Set only after the photo was read or needed no reading, so the saved watermark
            // covers exactly the photos handled.
            top = photo.takenAt
        }
        // Saved before posting, so a failed or refused post never makes these photos count as new
        // again. When the first photo fails, this saves the old watermark unchanged.
        EventFilter.setSeen(ctx, id, top)
        if (matched.isEmpty()) return 0
        post(ctx, id, kind, matched)
        // Counts 1 even when post returns early because notifications are not allowed.
        return 1
    }

    /**
     * One notification per box and round, for the photos the filter kept.
     */
    private suspend fun post(ctx: Context, id: Int, kind: PhotoFilter, kept: List<FleetPhoto>) {
        if (!canPost(ctx)) {
            // The watermark already moved: these photos are not announced again.
            AppLog.w(LOG, "T-$id: ${kept.size} photo(s) to announce, notifications not allowed")
            return
        }
        ensureChannel(ctx)
        // Never empty here: box posts only when matched is not empty.
        val newest = kept.maxBy { it.takenAt }
        // Formats in the device's default time zone, not the zone passed to box.
        val time = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val title = if (kept.size == 1) {
            "T-$id · ${kind.singular}"
        } else {
            "T-$id · ${kept.size} ${kind.label.lowercase(Locale.ROOT)}"
        }
        val text = if (kept.size == 1) {
            listOfNotNull(Ago.dateTimeFr(newest.takenAt), newest.siteName).joinToString(" · ")
        } else {
            // Only the last six times.
            val hours = kept.sortedBy { it.takenAt }.takeLast(6).joinToString(", ") { time.format(Date(it.takenAt)) }
            hours + (newest.siteName?.let { " · $it" }.orEmpty())
        }
        // The request code comes from the newest hash, so notifications for different photos keep
        // separate intents. FLAG_UPDATE_CURRENT refreshes the extras when the code repeats.
        val open = PendingIntent.getActivity(
            ctx,
            newest.hash.hashCode(),
            GalleryActivity.intent(ctx, id, "T-$id", null, newest.takenAt, false, direct = true, newest.hash),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_photo_camera)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setWhen(newest.takenAt)
            .setShowWhen(true)
            // Grouped with the other event notifications.
            .setGroup(CHANNEL)
        // Fetched before the last permission check, on the IO dispatcher.
        thumbnail(newest)?.let { notification.setLargeIcon(it) }
        // The permission may have been revoked meanwhile.
        if (!allowed(ctx)) return
        try {
            // Id from the box and the newest photo's hash.
            NotificationManagerCompat.from(ctx).notify("T-$id·${newest.hash}".hashCode(), notification.build())
            AppLog.i(LOG, "T-$id notified: $title")
        } catch (e: SecurityException) {
            // Revoked after the check.
            AppLog.w(LOG, "T-$id: notification refused: ${e.message}")
        }
    }

    /** Best effort: any failure gives null and the notification is posted without its image. */
    private suspend fun thumbnail(photo: FleetPhoto): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            PhotoCdn.client.newCall(Request.Builder().url(photo.thumbUrl).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A missing body or bytes that cannot be decoded also give null.
                resp.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
        }.getOrNull()
    }

    /**
     * A round found no session: logged each time, and told once with a notification that opens the app.
     */
    private fun paused(ctx: Context) {
        AppLog.w(LOG, "round skipped: no session (process restarted or signed out)")
        // When posting is not possible, nothing is marked told, so a later failed round tries
        // again.
        if (EventFilter.pausedTold(ctx) || !canPost(ctx)) return
        ensureChannel(ctx)
        // Without a launch intent no notice is posted and nothing is marked told.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_photo_camera)
            .setContentTitle(ctx.getString(R.string.events_paused_title))
            .setContentText(ctx.getString(R.string.events_paused_text))
            .setStyle(
                // The full text, not cut to one line.
                NotificationCompat.BigTextStyle().bigText(ctx.getString(R.string.events_paused_text)),
            )
            .setContentIntent(
                PendingIntent.getActivity(
                    ctx,
                    PAUSED_ID,
                    open,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setAutoCancel(true)
            .build()
        // Marked told only once it is actually posted.
        if (!allowed(ctx)) return
        try {
            NotificationManagerCompat.from(ctx).notify(PAUSED_ID, notification)
            EventFilter.setPausedTold(ctx, true)
        } catch (e: SecurityException) {
            // Revoked between the two checks: next failed round says it again.
            AppLog.w(LOG, "paused notice refused: ${e.message}")
        }
    }

    class Round(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
        override suspend fun doWork(): Result {
            val ctx = applicationContext
            // Re-read at run time: notifications may have been switched off since scheduling.
            val filter = EventFilter.get(ctx)
            if (!filter.notify) return Result.success()
            // No session: skip the round and tell it once.
            if (!BackendSession.ensureOpen()) {
                paused(ctx)
                // Success rather than retry, so no backoff is queued. The next periodic run tries
                // again.
                return Result.success()
            }
            // The session is back: withdraw the paused notice.

            if (EventFilter.pausedTold(ctx)) {
                EventFilter.setPausedTold(ctx, false)
                NotificationManagerCompat.from(ctx).cancel(PAUSED_ID)
            }
            // Read once, so every box in the round uses the same zone.
            val zone = TimeZone.getDefault()
            var notified = 0
            for (id in EventFilter.boxes(ctx)) {
                try {
                    notified += box(ctx, id, filter.kind, zone)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: PhotoLibrary.Unauthorized) {
                    paused(ctx)
                    return Result.success()
                } catch (e: Exception) {
                    // One box's failure does not stop the others.
                    AppLog.w(LOG, "T-$id round failed: ${e.javaClass.simpleName}: ${e.message}")
                }
            }
            // The box list is read again here for the count.
            AppLog.i(LOG, "round: ${EventFilter.boxes(ctx).size} box(es), filter ${filter.kind.label}, $notified notification(s)")
            return Result.success()
        }
    }
}
