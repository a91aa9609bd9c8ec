/*
 * Shows one log entry as pretty-printed JSON inside a box with a height limit that scrolls
 * vertically and lets the user select text.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.MonoText
import kotlinx.serialization.json.JsonObject

class EtimsLogDetail internal constructor(
    private val s: JsonObject,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Only the request and response payloads of the log entry are shown.
        val text = remember(s) {
            // remember caches the formatted text, so it is rebuilt only when a different s
            // arrives.
            prettyJson(
                JsonObject(
                    buildMap {
                        // Absent keys are skipped, so an entry with neither payload formats as an
                        // empty object. A key that holds JSON null is still kept.
                        s["request"]?.let { put("request", it) }
                        s["response"]?.let { put("response", it) }
                    },
                ),
            )
        }
        // Content taller than 500dp scrolls inside the box instead of making the column grow.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 500.dp)
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
        ) { SelectionContainer { MonoText(text, fontSize = 12.sp) } }
    }
}
