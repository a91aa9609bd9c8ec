/*
 * Shows the current toast, if any, inside an animated-visibility scope; dismissing clears the
 * shared message, which removes the toast.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ToastHost(private val toastMsg: MutableState<ToastMsg?>) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        toastMsg.value?.let { msg ->
            Toast(msg, remember { { toastMsg.value = null } })
        }
    }
}
