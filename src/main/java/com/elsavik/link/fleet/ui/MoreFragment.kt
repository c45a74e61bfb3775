/*
 * Builds the secondary settings screen, where rows open other screens, show a log-file dialog,
 * toggle detailed logging or start sign-out. The view binding exists only between onCreateView and
 * onDestroyView, so every handler and collector reads it inside that window. The update subtitle
 * comes from a coroutine that collects AppUpdater.state while the view is at least STARTED. The
 * cron, account and badge subtitles are read once on each onResume. Sign-out runs only after its
 * dialog is confirmed.
 */
package com.elsavik.link.fleet.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.backend.BiometricUnlock
import com.elsavik.link.backend.LoginActivity
import com.elsavik.link.badge.BadgeActivity
import com.elsavik.link.badge.CredentialStore
import com.elsavik.link.box.ui.CronStudioActivity
import com.elsavik.link.config.CronLibrary
import com.elsavik.link.databinding.FragmentMoreBinding
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.update.AppUpdater
import com.elsavik.link.update.UpdatePrompt
import com.elsavik.link.util.AppLog
import java.io.File
import kotlinx.coroutines.launch

/**
 * "More": everything secondary—account + sign out, badge, crons, updates,
 * and app logs. Subtitles are refreshed on resume.
 */
class MoreFragment : Fragment() {

    private var _binding: FragmentMoreBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentMoreBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnSignOut.setOnClickListener { confirmSignOut() }
        binding.rowBadge.setOnClickListener {
            startActivity(Intent(requireContext(), BadgeActivity::class.java))
        }
        binding.rowCron.setOnClickListener {
            startActivity(CronStudioActivity.intent(requireContext(), 0, emptyList()))
        }
        // The cast yields null under any other host activity, and a null updatePrompt is skipped
        // too, so the tap then does nothing.
        binding.rowUpdate.setOnClickListener {
            (activity as? HomeActivity)?.updatePrompt?.onRowTapped()
        }
        // Update row subtitle follows the updater state while the view is started.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view stops and restarted on the next start, so the
            // binding is only written while the view exists.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                AppUpdater.state.collect { s ->
                    binding.tvUpdateSub.text = UpdatePrompt.rowText(requireContext(), s)
                    binding.tvUpdateSub.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            if (UpdatePrompt.rowNeedsAttention(s)) R.color.accent
                            else R.color.text_secondary,
                        ),
                    )
                }
            }
        }
        binding.rowLogs.setOnClickListener {
            // A null filePath gives the "No log available" message; a path whose file does not
            // exist yet still shows the path.
            val file = AppLog.filePath?.let { File(it) }
            // The size is rounded half-up to whole kilobytes: 1536 bytes is 1.5 and shows "2 KB",
            // while 511 bytes shows "0 KB".
            val msg = if (file == null) {
                "No log available"
            } else {
                "${file.absolutePath}\n\n${
                    if (file.exists()) "%.0f KB".format(file.length() / 1024.0) else "not written yet"
                } · ${
                    if (AppLog.detailed) "detailed log (debug included)"
                    else "info and above (debug in logcat only)"
                }"
            }
            // A null positive listener just dismisses the dialog.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.more_logs)
                .setMessage(msg)
                .setPositiveButton(R.string.close, null)
                .show()
        }
        // The switch is set before its listener is attached, so this initial value is not written
        // back to AppLog.
        binding.swDetailedLog.isChecked = AppLog.detailed
        binding.swDetailedLog.setOnCheckedChangeListener { _, on -> AppLog.detailed = on }
    }

    /** On resume: refreshes the row subtitles from local state. */
    override fun onResume() {
        super.onResume()
        val ctx = requireContext()
        val n = CronLibrary.all(ctx).size
        // Zero uses its own string. Otherwise n is passed twice: once to pick the plural form and
        // once as the format argument.
        binding.tvCronSub.text = if (n == 0) getString(R.string.more_cron_none)
        else resources.getQuantityString(R.plurals.more_cron_saved, n, n)
        // Account row: user · group + how we quick-unlock.
        binding.tvAccountName.text = BackendSession.username ?: "?"
        // A missing group shows "?". The unlock wording depends on whether a sealed biometric
        // session is stored.
        binding.tvAccountSub.text = getString(
            R.string.more_account_sub,
            BackendSession.group ?: "?",
            getString(if (BiometricUnlock.hasSealedSession(ctx)) R.string.more_account_fingerprint
                      else R.string.more_account_password),
        )
        // Badge: enrolled ID or nudge.
        val badge = CredentialStore.info(ctx)
        // A null credential record shows the not-enrolled text instead of an ID.
        binding.tvBadgeStatus.text = if (badge == null) getString(R.string.home_badge_none)
        else getString(R.string.more_badge_enrolled, badge.badgeId)
    }

    /**
     * Asks for confirmation, then clears the sealed biometric session, closes the
     * backend session, clears fleet state and returns to the login screen.
     */
    private fun confirmSignOut() {
        val ctx = requireContext()
        // This is read once when the dialog is built, and it only picks which warning message to
        // show.
        val fp = BiometricUnlock.hasSealedSession(ctx)
        AlertDialog.Builder(ctx)
            .setTitle(R.string.logout_title)
            .setMessage(if (fp) R.string.logout_message_with_fingerprint else R.string.logout_message)
            .setPositiveButton(R.string.more_sign_out) { _, _ ->
                BiometricUnlock.clear(ctx)
                BackendSession.close()
                FleetStore.clear()
                // NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to a signed-in
                // screen.
                startActivity(
                    Intent(ctx, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                )
                // If the fragment is already detached, activity is null and nothing is finished.
                activity?.finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Drops view references so nothing leaks (Fragment's view ≠ Fragment). */
    override fun onDestroyView() {
        // The binding stays null until the next onCreateView.
        _binding = null
        super.onDestroyView()
    }
}
