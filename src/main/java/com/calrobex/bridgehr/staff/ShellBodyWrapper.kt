/*
 * Holds a composable lambda so it can be invoked as an object.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

internal class ShellBodyWrapper(private val body: @Composable () -> Unit) {
    @Composable
    operator fun invoke() = body()
}
