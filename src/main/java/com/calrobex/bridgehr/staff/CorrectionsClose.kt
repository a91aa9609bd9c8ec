package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

// Close the corrections panel.
fun correctionsClose(open: MutableState<Boolean>) { open.value = false }
