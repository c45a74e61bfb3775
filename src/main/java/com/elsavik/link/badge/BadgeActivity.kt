/*
 * Shows whether CredentialStore holds a badge, and drives the enrolment window and the forget
 * action. refresh() redraws the status, the NFC warning and the enrol button. It runs on every
 * resume, after a forget, and whenever the service's ACTION_CHANGED broadcast arrives. The
 * receiver is registered in onResume and removed in onPause, and the countdown is cancelled there
 * too, so neither outlives the visible screen.
 */
package com.elsavik.link.badge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.elsavik.link.R
import com.elsavik.link.databinding.ActivityBadgeBinding
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The badge owner's screen.
 *
 * Three jobs, in plain words: show whether a badge is enrolled (and which one), let the
 * owner start (re-)enrolment, and let them forget the badge with an explicit confirmation
 * dialog. Enrolment is armed for two minutes and then disarms itself.
 */
class BadgeActivity : SecureActivity() {

    private lateinit var binding: ActivityBadgeBinding
    /**
     * Holds the running countdown. It is null until the first arm, and startArmCountdown cancels
     * it before replacing it, so two timers never tick at once.
     */
    private var armTimer: CountDownTimer? = null

    // The HCE service reports store changes by broadcast; the screen follows.
    private val changedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Cancelling first matters when the store is no longer armed: otherwise the old timer
            // would keep ticking and later disarm and reset on its own.
            armTimer?.cancel()
            refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBadgeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnEnroll.setOnClickListener { armEnrollment() }
        binding.btnForget.setOnClickListener { confirmForget() }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(BadgeHceService.ACTION_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which the service
            // sends with setPackage.
            registerReceiver(changedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else @Suppress("DEPRECATION")
            registerReceiver(changedReceiver, filter)
        refresh()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(changedReceiver)
        armTimer?.cancel()
    }

    private fun refresh() {
        val adapter = NfcAdapter.getDefaultAdapter(this)
        // Warns both when the device has no NFC adapter and when NFC is switched off.
        binding.tvNfcWarning.isVisible = adapter == null || !adapter.isEnabled

        val info = CredentialStore.info(this)
        if (info == null) {
            binding.tvStatus.text = getString(R.string.status_not_enrolled)
            binding.tvDetail.text = getString(R.string.status_not_enrolled_detail)
            binding.btnForget.isVisible = false
        } else {
            val fmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH)
            // expiresAt is in seconds, hence the ×1000, so 1700000000 becomes 1700000000000 ms; 0
            // means no expiry.
            val expires = if (info.expiresAt > 0) fmt.format(Date(info.expiresAt * 1000L))
                          else getString(R.string.no_expiry)
            binding.tvStatus.text = getString(R.string.status_enrolled, info.badgeId)
            binding.tvDetail.text = getString(
                R.string.status_enrolled_detail, expires, fmt.format(Date(info.enrolledAt))
            )
            binding.btnForget.isVisible = true
        }

        // Restarts the visible countdown while the store still reports the window open, so
        // returning to the screen keeps the button disabled.
        if (CredentialStore.isEnrollmentArmed(this)) startArmCountdown()
        else resetEnrollButton()
    }

    private fun armEnrollment() {
        CredentialStore.armEnrollment(this)
        startArmCountdown()
    }

    private fun startArmCountdown() {
        armTimer?.cancel()
        binding.btnEnroll.isEnabled = false
        // onTick shows whole seconds left, so 119500 ms displays as 119.
        armTimer = object : CountDownTimer(CredentialStore.ARM_WINDOW_MS, 1000) {
            override fun onTick(ms: Long) {
                binding.btnEnroll.text = getString(R.string.enroll_armed, ms / 1000)
            }
            override fun onFinish() {
                // Disarms the store as well as the UI, so the service refuses PUT_BLOB once the
                // window ends.
                CredentialStore.disarmEnrollment(this@BadgeActivity)
                resetEnrollButton()
            }
        }.start()
    }

    private fun resetEnrollButton() {
        binding.btnEnroll.isEnabled = true
        binding.btnEnroll.text = getString(R.string.enroll_button)
    }

    private fun confirmForget() {
        AlertDialog.Builder(this)
            .setTitle(R.string.forget_title)
            .setMessage(R.string.forget_message)
            .setPositiveButton(R.string.forget_confirm) { _, _ ->
                AppLog.i("Badge", "forget confirmed by the user")
                // Refreshes directly, since the service broadcasts only after an enrolment.
                CredentialStore.clear(this)
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
