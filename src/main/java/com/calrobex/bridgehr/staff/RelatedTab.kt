package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

/** Extra workspace tab rendered by [node]. */
class RelatedTab(
    val tab: String,
    val needs: List<String> = emptyList(),
    val node: @Composable () -> Unit,
)
