package com.calrobex.bridgehr

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.calrobex.bridgehr.field.FieldApp
import com.calrobex.bridgehr.staff.RecordsMeta
import com.calrobex.bridgehr.staff.StaffApp

/**
 * Role is null while signed out. "employee" opens the field app and any other value opens the
 * staff app.
 */
@Composable
fun App(store: Store, api: Api) {
    // Restore the persisted session so the app opens straight to the right portal.
    var role by remember { mutableStateOf(if (store.token != null) store.role ?: "employee" else null) }
    // Reassigned on every recomposition, so the handler always clears the current role state.
    api.onSignedOut = { role = null }
    // Clearing the records cache here keeps one account's cached records from showing after the
    // next sign-in.
    val logout = { store.clear(); RecordsMeta.cache = null; role = null; Unit }

    when (role) {
        // An empty role falls through to the staff app, since only "employee" selects the field
        // app.
        // The catalogue carries the user's permissions, so each sign-in loads it afresh.
        null -> LoginScreen(api, { RecordsMeta.cache = null; role = store.role ?: "" })
        "employee" -> FieldApp(store, api, logout)
        else -> StaffApp(api, store, logout)
    }
}

/**
 * Flip the status-bar icons dark or light to match what's behind them.
 * No-op in Compose previews.
 */
@Composable
fun StatusBarIcons(lightStatusBars: Boolean) {
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar follows the latest
        // lightStatusBars.
        SideEffect {
            // A view whose context is not an Activity has no window to style, so the effect does
            // nothing.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars =
                lightStatusBars
        }
    }
}
