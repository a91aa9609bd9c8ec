package com.calrobex.bridgehr.staff

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrobex.bridgehr.ApiError
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.errorText
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

// One form: its values and per-field errors. `errs` is set from an ApiError's
// fields and cleared at wrap() entry; an error without fields raises a toast instead.
class Form(init: JsonObject?, private val toast: (String) -> Unit) {
    var v by mutableStateOf(init)
    var errs by mutableStateOf<Map<String, String>>(emptyMap())

    fun s(k: String): String? = jsText(v?.get(k))
    /**
     * Reads a local copy so the null check and the lookup see the same snapshot; a null form reads
     * as false.
     */
    fun b(k: String): Boolean { val v = v; return v != null && v.bool(k) }

    // Patch values into the form.
    fun set(vararg pairs: Pair<String, Any?>) { v = (v ?: JsonObject(emptyMap())).copyWith(*pairs) }

    // First non-empty error among several keys.
    fun err(vararg keys: String): String? = keys.firstNotNullOfOrNull { errs[it]?.takeIf(String::isNotEmpty) }

    // Clear this form's errors, run the suspend block, and re-throw on failure.
    // CancellationException is re-thrown without a toast.
    suspend fun wrap(fn: suspend () -> Unit) {
        // Errors are cleared before fn runs, so a successful retry leaves no stale field messages.
        try { errs = emptyMap(); fn() } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // Field errors replace the whole map; an ApiError with an empty field map leaves
                // errs empty.
                if (e is ApiError) errs = e.fields
                // A toast appears only when there is nothing to show per field: a non-API error,
                // or an ApiError without fields.
                if (e !is ApiError || e.fields.isEmpty()) toast(e.errorText())
                throw e
            }
    }
}
