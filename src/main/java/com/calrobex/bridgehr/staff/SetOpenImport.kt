/*
 * Marks the import view as open by storing "import" in open.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

internal suspend fun setOpenImport(open: MutableState<String>) { open.value = "import" }
