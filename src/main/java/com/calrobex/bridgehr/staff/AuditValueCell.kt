/*
 * Draws the value cell of an audit row as small mono text. Clicking the cell stores that row's
 * before/after pair as a JSON string in the shared change state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.MonoText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

private class AuditValueCell(private val change: MutableState<String?>) : @Composable (JsonObject) -> Unit {
    @Composable
    override fun invoke(r: JsonObject) {
        val bf = r["before"]
        val af = r["after"]
        // A truthy "after" wins and shows only its first 90 characters of JSON text. If only
        // "before" is truthy, the cell shows "removed", otherwise it is empty.
        val text = if (truthy(af)) af.toString().take(90)
                   else if (truthy(bf)) "removed" else ""
        MonoText(text, fontSize = 12.sp, modifier = Modifier.clickable {
            change.value = buildJsonObject {
                // Only keys present in the row are copied, so the stored object may hold one key
                // or none.
                bf?.let { put("before", it) }
                af?.let { put("after", it) }
            }.toString()
        })
    }
}
