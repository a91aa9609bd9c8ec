/*
 * Builds the related-record tabs for a client row: a single tab that stacks the client's contacts
 * and branches, each list filtered to this client.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.int
import kotlinx.serialization.json.JsonObject

fun clientRelated(row: JsonObject): List<RelatedTab> {
    // The row's id becomes the tenant_id filter for both lists below.
    val id = row.int("id")
    return listOf(
        RelatedTab("Contacts & branches", listOf("client-contacts", "sites")) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Related("client-contacts", "Contacts", mapOf("tenant_id" to id), "/client-contacts", true)
                Related("sites", "Branches", mapOf("tenant_id" to id), "/sites", true)
            }
        },
    )
}
