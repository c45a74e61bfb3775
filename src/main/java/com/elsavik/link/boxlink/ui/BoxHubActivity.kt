package com.elsavik.link.boxlink.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.elsavik.link.R
import com.elsavik.link.box.ui.BoxDetailActivity
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.databinding.ActivityBoxHubBinding
import com.elsavik.link.motion.MotionSettingsActivity
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog

/**
 * The hub shown while connected to a box: the box identity, the connected account, the
 * sections that open its status, commands, motion settings and framing, an offline-mode toggle
 * for the Config section, and the disconnect control.
 * Closes itself when there is no live session.
 */
class BoxHubActivity : SecureActivity() {

    private lateinit var binding: ActivityBoxHubBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBoxHubBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val api = BoxSession.api
        if (api == null) {
            // No live session - close the hub.
            AppLog.w("Hub", "opened without a box session, closing")
            finish()
            // Return so nothing below reads the null api.
            return
        }

        binding.tvBoxName.text = BoxSession.boxName
        val identity = api.boxIdentity
        // org.json's optString gives the text "null" for a JSON null, so that is dropped along
        // with blanks. Host and port are always shown; e.g. appVersion "2.1" with no firmware
        // gives "2.1 · host:port".
        binding.tvBoxIdentity.text = listOfNotNull(
            identity.optString("appVersion").takeIf { it.isNotBlank() && it != "null" },
            identity.optString("pwbeFirmware").takeIf { it.isNotBlank() && it != "null" }
                ?.let { "PW-BE $it" },
            "${api.host}:${api.port}"
        ).joinToString(" · ")

        // Falls back to "?" when no username is known.
        binding.tvConnectedAs.text = getString(
            R.string.hub_connected_as, api.username ?: "?"
        )

        // Box number parsed from a name like "T-12"; null if the name has another form.
        val boxId = BoxSession.boxName.removePrefix("T-").toIntOrNull()

        // Status, Commands, Motion and Framing show with the session and open their screens;
        // Config shows while offline mode is on.
        binding.sectionStatus.setOnClickListener { open(BoxStatusActivity::class.java) }
        binding.sectionCommands.setOnClickListener { open(BoxCommandsActivity::class.java) }
        binding.sectionMotion.setOnClickListener { open(MotionSettingsActivity::class.java) }
        binding.sectionConfig.visibility = if (BoxSession.offlineConfiguration) View.VISIBLE else View.GONE
        // A plain checkbox for offline mode that shows/hides the Config section.
        val offlineBox = android.widget.CheckBox(this).apply {
            text = "Offline mode · configure without network"
            // isChecked is set before the listener is attached, so restoring the stored value
            // does not write it back.
            isChecked = BoxSession.offlineConfiguration
            setOnCheckedChangeListener { _, on ->
                BoxSession.offlineConfiguration = on
                binding.sectionConfig.visibility = if (on) View.VISIBLE else View.GONE
            }
        }
        // Added to the Config card's parent as a sibling row.
        (binding.sectionConfig.parent as android.view.ViewGroup).addView(offlineBox)
        // The click does nothing when the box name gave no number.
        binding.sectionConfig.setOnClickListener {
            // Opens the box detail screen for the parsed box number.
            if (boxId != null) BoxDetailActivity.open(this, boxId, BoxDetailActivity.PAGE_SETTINGS)
        }
        binding.sectionFraming.setOnClickListener { open(FramingActivity::class.java) }

        binding.btnDisconnect.setOnClickListener {
            AppLog.i("Hub", "disconnect requested by the user")
            // Disconnect runs off the main thread, and the hub finishes without waiting for it to
            // complete.
            Thread { BoxSession.disconnect() }.start()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // If the session was dropped elsewhere, don't linger on a dead hub.
        if (!BoxSession.isConnected) finish()
    }

    private fun open(activity: Class<*>) {
        startActivity(Intent(this, activity))
    }
}
