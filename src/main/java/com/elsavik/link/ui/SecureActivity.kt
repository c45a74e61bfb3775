package com.elsavik.link.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.backend.LoginActivity
import com.elsavik.link.util.AppLog
import kotlinx.coroutines.launch

/**
 * Base class for an activity that is *behind* the sign-in.
 *
 * Every time the screen starts it checks for a session with the backend: if there is none, it is
 * renewed when possible, and otherwise the user is sent back to LoginActivity and this screen
 * finishes.
 */
abstract class SecureActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so coming back from the background checks the session again.
        if (BackendSession.isLoggedIn()) return

        if (!BackendSession.isRenewable()) {
            sendToLogin()
            return
        }

        // Renewal is asynchronous: the screen stays up until ensureOpen returns false.
        // lifecycleScope cancels this if the activity is destroyed first.
        lifecycleScope.launch {
            if (!BackendSession.ensureOpen()) sendToLogin()
        }
    }

    private fun sendToLogin() {
        AppLog.i("Backend", "${javaClass.simpleName} reached without a session — back to sign-in")
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }
}
