package com.calrobex.bridgehr

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.calrobex.bridgehr.ui.QfTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Edge-to-edge: draw behind the status and navigation bars.
    enableEdgeToEdge()
    // Store is built first because both Api and CheckinQueue depend on it.
    val store = Store(this)
    val api = Api(store, BuildConfig.API_BASE)
    // Resume any queued check-ins on launch.
    CheckinQueue.resume(this, store)
    // Queued check-ins resume before the UI is composed.
    setContent {
      QfTheme { App(store, api) }
    }
  }
}
