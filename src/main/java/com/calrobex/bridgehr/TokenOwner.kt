package com.calrobex.bridgehr

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

// Reads the owning user id (app_user_id, else sub) from a JWT payload; null when unreadable.
fun tokenOwner(token: String?): String? = runCatching {
  // Any failure here (null token, fewer than two segments, bad Base64 or JSON) becomes null
  // through runCatching.
  val seg = token!!.split('.')[1]
  val body = Json.parseToJsonElement(
    Base64.decode(seg, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).decodeToString()
  ).jsonObject
  (body["app_user_id"] ?: body["sub"])?.let { (it as? JsonPrimitive)?.contentOrNull }
}.getOrNull()
