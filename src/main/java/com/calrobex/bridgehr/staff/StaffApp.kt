package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.Store
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn

/** The staff portal. */
@Composable
fun StaffApp(api: Api, store: Store, logout: () -> Unit) {
    // The signed-in user as the server has it (a 401 here returns to the sign-in screen).
    var name by remember { mutableStateOf(store.name ?: "") }
    LaunchedEffect(Unit) { runCatching { api.get("/v1/me").o().str("name") }.onSuccess { name = it } }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(name)
        Btn("Sign out", onClick = { logout() })
    }
}
