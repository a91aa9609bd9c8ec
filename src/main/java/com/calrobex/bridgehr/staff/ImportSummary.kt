/*
 * Turns an import reply into pills. The inserted and duplicate counts always show. Unknown staff
 * and unreadable line counts appear as warnings only when above zero.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Pill
import kotlinx.serialization.json.JsonObject

internal class ImportSummary(private val r: JsonObject) {
    @Composable
    operator fun FlowRowScope.invoke() {
        Pill("active", text = "${str(r, "inserted")} new punches")
        Pill(text = "${str(r, "duplicates")} already loaded")
        // Visibility is decided by num, but the shown count comes from str, so both read the same
        // key.
        if (num(r, "unknown_staff") > 0) Pill(tone = "warn", text = "${str(r, "unknown_staff")} unknown staff numbers")
        if (num(r, "unreadable_lines") > 0) Pill(tone = "warn", text = "${str(r, "unreadable_lines")} unreadable lines")
    }
}
