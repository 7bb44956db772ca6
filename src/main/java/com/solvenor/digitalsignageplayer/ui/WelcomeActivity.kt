/*
 * Shows the waiting screen for a registered display and hands the authorization polling to
 * WelcomeViewModel. onCreate wires the back button, starts collecting the view model's uiState and
 * then calls startPolling. Each collected state is routed by handleUiState: authorized opens
 * MainActivity, a setup request restarts SetupActivity in a cleared task, and anything else is
 * only logged. The back button asks for confirmation before calling viewModel.backToSetup, so
 * navigation back to setup happens only through a later emitted state.
 */
package com.solvenor.digitalsignageplayer.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solvenor.digitalsignageplayer.R
import com.solvenor.digitalsignageplayer.log.LogMessage
import kotlinx.coroutines.launch

class WelcomeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "WelcomeActivity"
    }

    // ViewModel that polls the authorization status
    private val viewModel: WelcomeViewModel by viewModels { 
        // The factory gets this activity, and viewModels builds the view model lazily on first
        // access.
        WelcomeViewModelFactory(this) 
    }
    
    // UI components
    private lateinit var btnBack: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // Initialize UI components
        btnBack = findViewById(R.id.btnBack)

        // Setup listeners
        btnBack.setOnClickListener {
            showBackToSetupDialog()
        }
        
        // Observe UI state
        observeUiState()
        
        LogMessage.audit(TAG, "onCreate", "WelcomeActivity started with Flow-based polling")
        
        // Start Flow-based polling
        viewModel.startPolling()
    }
    
    private fun observeUiState() {
        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. It is cancelled on stop
            // and relaunched on restart, so states emitted while stopped are not handled until the
            // screen is visible again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { uiState ->
                    handleUiState(uiState)
                }
            }
        }
    }
    
    private fun handleUiState(uiState: WelcomeUiState) {
        // isAuthorized is tested first, so a state with both isAuthorized and shouldGoToSetup true
        // opens MainActivity.
        when {
            uiState.isAuthorized -> {
                Toast.makeText(this, "Authorization successful!", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            uiState.shouldGoToSetup -> {
                LogMessage.audit(TAG, "handleUiState", "Going back to SetupActivity")
                val intent = Intent(this, SetupActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK empties the current task, so SetupActivity
                    // becomes the root and Back cannot return to this screen or to earlier ones.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
            }
            else -> {
                // Errors and checking states change nothing on screen here; they are only written
                // to the log.
                if (uiState.errorMessage != null) {
                    LogMessage.error(TAG, "handleUiState", "UI Error: ${uiState.errorMessage}")
                }
                if (uiState.isChecking) {
                    LogMessage.audit(TAG, "handleUiState", "Checking authorization status...")
                }
            }
        }
    }
    
    private fun showBackToSetupDialog() {
        AlertDialog.Builder(this)
            .setTitle("Back to Setup")
            .setMessage("This will clear the current registration and return to setup. Are you sure?")
            .setPositiveButton("Yes") { _, _ ->
                viewModel.backToSetup()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    override fun onResume() {
        super.onResume()
        LogMessage.audit(TAG, "onResume", "Activity resumed, polling will continue")
    }
    
    override fun onPause() {
        super.onPause()
        LogMessage.audit(TAG, "onPause", "Activity paused, polling will pause")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        LogMessage.audit(TAG, "onDestroy", "Activity destroyed")
    }
}
