/*
 * Binds one row to a row-taking composable, giving a no-argument composable that renders buttons
 * for that row.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

internal class RecordButtonsContent(
    private val buttons: @Composable (JsonObject) -> Unit,
    private val row: JsonObject,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        buttons(row)
    }
}
