package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.Store
import com.calrobex.bridgehr.ui.Btn

/** The staff portal. */
@Composable
fun StaffApp(api: Api, store: Store, logout: () -> Unit) {
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(store.name ?: "")
        Btn("Sign out", onClick = { logout() })
    }
}
