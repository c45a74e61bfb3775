package com.elsavik.link.box

import android.content.Context

import com.elsavik.link.stats.StatsRepository
import com.elsavik.link.util.AppLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/**
 * Loads the stats history into the sheet state, then the photo count, the box and the local data.
 * A failed stats load is recorded in the state and does not stop the later steps.
 */
internal suspend fun BoxSheetModel.loadStats(ctx: Context, deviceId: Int, loadStarted: Long) {
    try {
        val history = StatsRepository.history(ctx, deviceId, 12)
        // The seven newest daily documents, newest first.
        val daily = history.filter { it.isDaily }.sortedByDescending { it.currentStatsDate }.take(7)
        // Only the newest non-daily document is used; null when the history has none.
        val instant = history.filter { !it.isDaily }.maxByOrNull { it.currentStatsDate }
        _state.update { current ->
            // Keep whichever instant reading is newer: the loaded one or the one already shown.
            val loaded = current.copy(
                loading = false,
                loadedAt = System.currentTimeMillis(),
                days = daily,
                instant = listOfNotNull(instant, current.instant).maxByOrNull { it.currentStatsDate },
            )
            // Keep the selected day within the new list: with three days a selection of 5 becomes
            // 2, and with none it becomes 0.
            loaded.copy(selectedDay = loaded.selectedDay.coerceIn(0, (loaded.days.size - 1).coerceAtLeast(0)))
        }
        AppLog.i(
            "Sheet",
            "T-" + deviceId + ": " + daily.size + " daily, " + (if (instant != null) "1" else "no") +
                " instant, " + AppLog.elapsed(System.currentTimeMillis() - loadStarted) + " after the open",
        )
    } catch (e: CancellationException) {
        // Cancellation must propagate; the general Exception catch below would otherwise swallow
        // it and let the later steps run.
        throw e
    } catch (e: Exception) {
        AppLog.w("Sheet", "T-" + deviceId + " stats: " + e.javaClass.simpleName + ": " + e.message)
        _state.update {
            it.copy(
                loading = false,
                loadedAt = System.currentTimeMillis(),
                error = e.message ?: e.javaClass.simpleName,
            )
        }
    }
    countPhotosToday(deviceId)
    loadBox(deviceId)
    loadLocal()
}
