/*
 * Hosts the team-creation flow: it shows the email form fragment, and the fragment calls
 * sendInvite through TeamCreationInterface. sendInvite runs a coroutine on the main thread under
 * the shared job. That coroutine checks the network, shows a loading dialog and runs the Retrofit
 * request on the single-thread dispatcher. The outcome either swaps in the sent screen or closes
 * the activity. onDestroy cancels the job and closes the dispatcher, so both belong to this
 * activity instance.
 */
package com.server.auditor.ssh.client.navigation

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.utils.NetworkUtils
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.utils.dialogs.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

class TeamCreationActivity : AppCompatActivity(), TeamCreationInterface {

    /**
     * Phones are held in portrait, and the orientation is left as it is when R.bool.isTablet is
     * true; onCreate calls this before super.onCreate.
     */
    private fun lockPortraitIfPhone() {
        if (!resources.getBoolean(R.bool.isTablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun applyDarkTheme() {
        ThemeUtils.setTheme(this, ThemeUtils.Theme.DefaultDark)
    }

    /**
     * Assigned exactly once, in the init block; the suppression keeps the declaration and that
     * assignment apart.
     */
    private @Suppress("JoinDeclarationAndAssignment") val dispatcher: ExecutorCoroutineDispatcher

    /**
     * The parent of every invite request, cancelled with the screen.
     */
    private val job = SupervisorJob()

    init {
        // A single worker thread, so invite requests run off the main thread and one at a time.
        // It is shut down with the screen.
        dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    }

    /**
     * Each call builds a new dialog and a new coroutine; with no network only a toast appears and
     * the form stays open for another try.
     */
    override fun sendInvite(email: String) {
        val loadingDialog = LoadingDialog("Sending invite")
        CoroutineScope(Dispatchers.Main + job).launch {
            if (NetworkUtils.isNetworkAvailable(this@TeamCreationActivity)) {
                loadingDialog.show(this@TeamCreationActivity)
                val isSuccess = withContext(dispatcher) {
                    return@withContext try {
                        // execute() blocks, which is why it runs on the worker thread; a response
                        // outside 2xx and any thrown exception both give false.
                        val result = RetrofitHelper.getRegularSyncRestInterface().requestTeamCreationInstructions(email).execute()
                        result.isSuccessful
                    } catch (ignored: Exception) {
                        false
                    }
                }
                loadingDialog.dismiss()
                // On success the form is replaced by the sent screen, even when the screen has
                // been left meanwhile. On failure the activity closes with RESULT_CANCELED.
                if (isSuccess) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, InviteSentFragment())
                        .commitAllowingStateLoss()
                } else {
                    Toast.makeText(this@TeamCreationActivity, "Bad request", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            } else {
                Toast.makeText(this@TeamCreationActivity, "Network is unreachable! Try later.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        lockPortraitIfPhone()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.team_creation_activity_layout)
        applyDarkTheme()
        // replace leaves only the new form in the container, also when the activity is recreated.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, TeamCreationFragment())
                .commit()
    }

    override fun onDestroy() {
        // Cancelling first stops this screen's invite coroutines from going on; closing the
        // dispatcher then shuts down its worker thread.
        job.cancel()
        dispatcher.close()
        super.onDestroy()
    }

}
