/*
 * Stores "new" in open, replacing any earlier value such as "import".
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

internal suspend fun setOpenNew(open: MutableState<String>) { open.value = "new" }
