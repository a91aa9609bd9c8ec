package com.calrobex.bridgehr.staff

import androidx.compose.ui.layout.LayoutCoordinates

/** Shared holder for a composable's layout coordinates. */
internal class DashRef { var c: LayoutCoordinates? = null }
