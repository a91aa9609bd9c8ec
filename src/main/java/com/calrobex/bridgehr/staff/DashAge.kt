package com.calrobex.bridgehr.staff

import androidx.compose.ui.graphics.Color

/** An ageing bucket: key, label and its colour. */
internal class DashAge(val key: String, val label: String, val color: Color)
