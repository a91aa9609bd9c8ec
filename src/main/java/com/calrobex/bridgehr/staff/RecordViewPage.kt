/*
 * Renders a record's detail body in Compose: a card with optional object buttons, then, while the
 * shared smart state string is empty, a spec sheet with an optional picture and tabbed detail
 * pages. Related boards whose tab names no page render after the card. The smart MutableState is
 * shared with the buttons, and any non-empty value hides everything in the card except them.
 * Picking a tab goes through tabSelected with tabState, while cur says which page is shown now.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Tabs

import kotlinx.serialization.json.JsonObject

/** The record page body: header card with the spec sheet and tabbed detail
 *  pages, followed by the related-tab boards that belong to no detail page. */
internal class RecordViewPage(
    private val rel: List<RelatedTab>,
    private val buttons: (@Composable (JsonObject) -> Unit)?,
    private val smart: MutableState<String>,
    private val pic: FieldDef?,
    private val head: List<FieldDef>,
    private val row: JsonObject,
    private val pages: List<String>,
    private val cur: String,
    private val rs: ResourceDef,
    private val title: String,
    private val archived: Boolean,
    private val app: Ctx,
    private val base: String,
    private val id: Int,
    private val tabState: MutableState<String>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Card {
            // Object buttons see the smart state through LocalSmart
            buttons?.let { b -> CompositionLocalProvider(LocalSmart provides smart) { b(row) } }
            // Any non-empty smart value, for example one set through the buttons, hides the
            // picture and the header sheet.
            if (smart.value.isEmpty()) {
                // With a picture field, a 720dp-wide screen puts the sheet and picture side by
                // side, while a 400dp-wide screen stacks the picture above the sheet.
                if (pic != null && LocalConfiguration.current.screenWidthDp >= 600) {
                    // Hero image sits beside the spec sheet on wide layouts
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Filtering by identity removes exactly the pic instance from the
                            // header fields, so the picture field is not also listed as text.
                            // weight(1f) gives the sheet whatever width the picture box leaves.
                            RecordSheet(head.filter { it !== pic }, row)
                        }
                        recordPicBox(row, pic, title, rs, archived, app, base, id)
                    }
                } else {
                    pic?.let { recordPicBox(row, it, title, rs, archived, app, base, id) }
                    RecordSheet(if (pic != null) head.filter { it !== pic } else head, row)
                }
            }
            // Detail pages: tab the record detail
            if (smart.value.isEmpty() && pages.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Each page name serves as both key and label. remember(rs) keeps one select
                // callback across recompositions until rs changes.
                Tabs(
                    pages.map { it to it },
                    cur,
                    onSelect = remember(rs) { tabSelected(rs, tabState) },
                )
                Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    // The guard skips an empty sheet when the current page holds only related
                    // boards.
                    if (rs.fields.any { it.tab == cur }) {
                        RecordSheet(rs.fields.filter { it.tab == cur }, row)
                    }
                    // Boards tagged with the current page appear below that page's fields.
                    rel.filter { it.tab == cur }.forEach { it.node() }
                }
            }
        }
        // Related boards that sit on no detail page render below the card
        rel.filter { it.tab !in pages }.forEach { it.node() }
    }
}
