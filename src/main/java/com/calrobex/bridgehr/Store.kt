/*
 * Keeps the signed-in session (token, refresh token, expiry, role, name), a client number and a
 * JSON queue in one SharedPreferences. When no prefs are passed in, it builds an encrypted store
 * from a master key. Each property reads and writes its own key directly, with writes applied
 * asynchronously. clear() drops only the session keys and keeps the client number and the queue.
 */
package com.calrobex.bridgehr

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

// Session and offline-queue storage; backed by encrypted prefs unless prefs are supplied.
class Store(ctx: Context, given: SharedPreferences? = null) {
  /**
   * Supplying prefs skips master-key creation and encryption entirely.
   */
  private val prefs: SharedPreferences = given ?: run {
    val key = MasterKey.Builder(ctx)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    EncryptedSharedPreferences.create(
      ctx, "bridge.secure", key,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
  }

  var token: String?
    get() = prefs.getString("token", null)
    set(value) { prefs.edit().putString("token", value).apply() }
  var refresh: String?
    get() = prefs.getString("refresh", null)
    set(value) { prefs.edit().putString("refresh", value).apply() }
  /**
   * Reads 0 when no expiry has been stored.
   */
  var exp: Long
    get() = prefs.getLong("exp", 0L)
    set(value) { prefs.edit().putLong("exp", value).apply() }
  var role: String?
    get() = prefs.getString("role", null)
    set(value) { prefs.edit().putString("role", value).apply() }
  var name: String?
    get() = prefs.getString("name", null)
    set(value) { prefs.edit().putString("name", value).apply() }
  var client: Int
    get() = prefs.getInt("client", 0)
    set(value) { prefs.edit().putInt("client", value).apply() }

  /**
   * The whole list is stored as one JSON array string, and every assignment rewrites all of it.
   */
  var queue: List<JsonObject>
    get() = prefs.getString("queue", null)?.let {
      // A stored value that is not an array of objects throws here rather than yielding an empty
      // list.
      Json.parseToJsonElement(it).jsonArray.map { e -> e.jsonObject }
    } ?: emptyList()
    set(value) { prefs.edit().putString("queue", JsonArray(value).toString()).apply() }

  fun clear() = prefs.edit()
    .remove("token").remove("refresh").remove("exp").remove("role").remove("name").apply()
}
