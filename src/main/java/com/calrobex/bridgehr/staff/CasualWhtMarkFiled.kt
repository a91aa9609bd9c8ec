package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

/** Opens the "mark as filed" step. */
internal class CasualWhtMarkFiled(private val fileOpen: MutableState<Boolean>) :
    suspend () -> Unit {
    /**
     * This only opens the step; nothing is filed until that step completes.
     */
    override suspend fun invoke() {
        fileOpen.value = true
    }
}
