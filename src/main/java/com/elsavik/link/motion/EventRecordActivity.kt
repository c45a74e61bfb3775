/*
 * Shows one EventRecord in a screen built by EventRecordPanel and lets the user save the record's
 * zip bytes to a document they choose. open() puts the record in a static field and starts the
 * activity with only the title as an extra. onCreate() reads that field, so open() must run first,
 * and the screen finishes at once when nothing is pending. The panel gets two callbacks, one to
 * close the screen and one to start the save picker, and it is stopped in onDestroy.
 */
package com.elsavik.link.motion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.elsavik.link.recognition.EventRecord
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ScreenTrace

class EventRecordActivity : SecureActivity(), ScreenTrace.Described {
    companion object {
        // Record handed over by open() and picked up in onCreate().
        @Volatile
        private var pending: EventRecord? = null

        fun open(context: Context, record: EventRecord, title: String) {
            pending = record
            context.startActivity(
                Intent(context, EventRecordActivity::class.java)
                    .putExtra("title", title)
            )
        }
    }

    private lateinit var record: EventRecord
    private var title: String = ""
    private var panel: EventRecordPanel? = null

    private val save: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // A null uri means the picker was cancelled, so nothing is written; a thrown error from
        // the write leads to the failure toast below.
        val saved = runCatching {
            contentResolver.openOutputStream(uri)?.use { it.write(record.zip) }
        }
        if (saved.isSuccess) {
            Toast.makeText(this, "Record saved", Toast.LENGTH_SHORT).show()
            // Integer division rounds down, so 2500 bytes logs as 2 KB.
            AppLog.i("Gallery", "event record saved: ${record.zip.size / 1024} KB")
        }
        saved.exceptionOrNull()?.let {
            Toast.makeText(this, "Could not save the record", Toast.LENGTH_LONG).show()
            AppLog.w("Gallery", "event record save failed: ${it.message}")
        }
    }

    override val screenDescription: String get() = "event record · $title"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val r = pending
        if (r == null) {
            finish()
            return
        }
        record = r
        title = intent.getStringExtra("title").orEmpty()
        val p = EventRecordPanel(
            this,
            record,
            lifecycleScope,
            { finish() },
            {
                val name = "record-${title.ifBlank { "event" }}.zip"
                // Any character other than a letter, digit, dot, underscore or hyphen becomes an
                // underscore, so the title "Door 3/A" gives "record-Door_3_A.zip" and a blank
                // title gives "record-event.zip".
                save.launch(name.replace(Regex("[^A-Za-z0-9._-]"), "_"))
            },
        )
        panel = p
        setContentView(p.build())
    }

    override fun onDestroy() {
        panel?.stop()
        super.onDestroy()
    }
}
