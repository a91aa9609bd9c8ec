package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

/** One stat button in the row; [value] renders its value. */
internal class SmartBtn(
    val key: String, val icon: String, val label: String,
    val title: String? = null, val go: String? = null, val value: @Composable () -> Unit,
)
