/*
 * Listens for PackageInstaller status broadcasts, keeps only those for one session, and completes
 * the shared deferred with "confirm", "done" or "failed:" plus the installer's message. A pending
 * user action starts the installer's prompt on the activity and completes early, and the receiver
 * stays registered. The final status that follows then finds the deferred already complete and
 * unregisters. The registered flag makes unregister call unregisterReceiver at most once.
 */
package app.update

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.CompletableDeferred

// Turns the installer's status broadcasts for one session into the result of installApk.
internal class InstallStatusReceiver(
    private val context: Context,
    private val sessionId: Int,
    private val result: CompletableDeferred<String>,
    private val activity: Activity,
) : BroadcastReceiver() {
    private var registered = true

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) return
        // A broadcast that carries no status counts as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { activity.startActivity(it) }
            result.complete("confirm")
            return
        }
        // A failure that carries no message reads "failed:null".
        val message = if (status == PackageInstaller.STATUS_SUCCESS) {
            "done"
        } else {
            "failed:" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        }
        // After "confirm" installApk has returned and left this receiver registered for the answer.
        if (!result.complete(message)) unregister()
    }

    fun unregister() {
        if (registered) {
            registered = false
            context.unregisterReceiver(this)
        }
    }
}
