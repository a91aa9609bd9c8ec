package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.o

/** Resource metadata from GET /v1/meta, cached after the first load. */
object RecordsMeta {
    var cache: List<ResourceDef>? = null

    suspend fun load(api: Api, force: Boolean = false): List<ResourceDef> {
        // A cached list is returned unless force is set; an empty list still counts as cached, so
        // only force triggers a reload.
        cache?.let { if (!force) return it }
        val list = api.get("/v1/meta").o().arr("resources").map { parseResource(it) }
        cache = list
        return list
    }
}
