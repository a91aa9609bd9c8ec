/*
 * Lays out the staff shell as a full-size column: a top bar, optional section tabs and settings
 * crumb, then the routed screen. The top bar reads the pending count from shared mutable state
 * during composition, so writing that state recomposes the bar.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calrobex.bridgehr.ui.Me
import com.calrobex.bridgehr.ui.NavPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShellBody(
    private val wide: Boolean,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val tabs: List<NavPage>,
    private val resolved: Resolved,
    private val settingsPage: NavPage?,
    private val pending: MutableIntState,
    private val route: String,
    private val path: String,
    private val query: Map<String, String>,
    private val me: Me,
    private val shell: ShellMap
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize()) {
            // Remembered per scope and drawer so TopBar gets the same open-drawer lambda across
            // recompositions.
            TopBar(pending.intValue, wide, remember(scope, drawer) {
                { scope.launch { drawer.open() } }
            })
            // Passes a null code when resolved has no page.
            if (tabs.isNotEmpty()) SectionTabs(tabs, resolved.page?.code)
            settingsPage?.let { SettingsCrumb(it) }
            // weight(1f) gives the screen whatever height remains below the bars.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Keyed by route so each route gets its own screen state
                key(route) { Screen(path, query, resolved, me, shell) }
            }
        }
    }
}
