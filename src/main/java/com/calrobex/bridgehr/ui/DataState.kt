/*
 * Holds the Compose-observable result, error text and loading flag for one GET path fetched
 * through Api. reload launches load in the stored scope, and load returns at once unless both path
 * and api are set.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.asObject
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.rows
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Small data-loading state object.
 *
 * A monotonically increasing sequence prevents stale responses from overwriting
 * the result of a newer load.
 */
class DataState(private val api: Api?, private val scope: CoroutineScope?) {
    /** A state that already holds [rows] and loads nothing. */
    constructor(rows: List<JsonObject>) : this(null, null) { data = JsonObject(mapOf("rows" to JsonArray(rows))) }

    /**
     * Incremented at the start of each load. A load writes results only while its captured number
     * still matches, so with loads 1 and 2 in flight, only load 2's outcome lands.
     */
    private var seq = 0
    internal var path: String? = null

    var data by mutableStateOf<JsonElement?>(null)
    var error by mutableStateOf("")
    var loading by mutableStateOf(false)

    val obj: JsonObject get() = data?.asObject() ?: JsonObject(emptyMap())
    val rows: List<JsonObject>? get() = data?.rows()

    suspend fun load() {
        val p = path ?: return
        val api = api ?: return
        val s = ++seq
        loading = true
        try {
            val element = api.get(p)
            if (s == seq) {
                data = element
                error = ""
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation propagates instead of being turned into error text.
            throw cancelled
        } catch (e: Exception) {
            if (s == seq) error = errorText(e)
        } finally {
            // Only the newest load clears loading, so an older load that finishes first leaves the
            // flag true.
            if (s == seq) loading = false
        }
    }

    fun reload() {
        scope?.launch { load() }
    }
}
