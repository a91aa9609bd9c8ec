package com.calrobex.bridgehr

import android.content.Context
import java.io.IOException
import java.util.HashSet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The offline clock-in queue. Check-ins that could not be sent are stashed on the device and replayed
 * by [CheckinSyncWorker] once the phone has connectivity.
 *
 * Each queued check-in is tagged with the owner of the session that queued it, and only that session's
 * items (or untagged ones) are replayed.
 */
object CheckinQueue {
    /**
     * Key added to each queued item to record its session owner; stripped again before the item is
     * posted.
     */
    private const val OWNER = "_owner"
    /** Serialises concurrent syncs. */
    private val running = Mutex()

    /** Items owned by the signed-in session's [owner] (or unowned, e.g. one queued pre-login). */
    internal fun mine(item: JsonObject, owner: String?) = item.str(OWNER).let { it.isEmpty() || it == owner }

    fun pending(store: Store): Int {
        val owner = tokenOwner(store.token)
        return store.queue.count { mine(it, owner) }
    }

    /** Queue a check-in, tagged with the current session's owner so it won't be replayed for another driver. */
    fun add(ctx: Context, store: Store, body: JsonObject) {
        val owner = tokenOwner(store.token)
        // A signed-out session tags with an empty owner, which mine() treats as unowned, so any
        // later session replays it.
        val tagged = JsonObject(body + ("offline" to JsonPrimitive(true)) + (OWNER to JsonPrimitive(owner ?: "")))
        // Guarded so a concurrent sync's rewrite of the queue does not lose this append.
        synchronized(this) { store.queue = store.queue + tagged }
        CheckinSyncWorker.schedule(ctx)
    }

    /** Replay this session's queued check-ins in order. Punches the server received or rejected are
     *  cleared; another driver's items and those not yet sent are preserved. */
    suspend fun sync(store: Store, api: Api): Int = running.withLock {
        // With no signed-in owner nothing is replayed, so unowned items also wait for a login.
        val owner = tokenOwner(store.token) ?: return 0
        val mine = store.queue.filter { mine(it, owner) }
        if (mine.isEmpty()) return 0
        val delivered = HashSet<String>()
        val drop = HashSet<String>()
        for (item in mine) {
            try {
                api.post("/v1/field/checkin", JsonObject(item - OWNER))
                delivered.add(item.str("client_uuid"))   // the server received it
            } catch (e: ApiError) {
                when (e.status) {
                    // Break leaves this item and all later ones queued, keeping replay order for
                    // the next run.
                    401, 408, 429 -> break   // session expired / transient — stop, keep the rest of the queue
                    else -> drop.add(item.str("client_uuid"))   // rejected — drop, don't retry
                }
            } catch (e: IOException) {
                break                // transient — stop, keep the rest of the queue for the next retry
            }
        }
        // Filters the current queue rather than writing back the snapshot, so items added during
        // the posts survive.
        synchronized(this) {
            // Removal is by client_uuid, so every queued item sharing a uuid with a handled one is
            // removed too.
            store.queue = store.queue.filterNot { delivered.contains(it.str("client_uuid")) || drop.contains(it.str("client_uuid")) }
        }
        return delivered.size
    }

    /** If there's anything queued, make sure the durable sync job is scheduled. */
    fun resume(ctx: Context, store: Store) { if (store.queue.isNotEmpty()) CheckinSyncWorker.schedule(ctx) }
}
