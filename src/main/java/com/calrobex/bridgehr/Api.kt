/*
 * Wraps an OkHttp client for a JSON HTTP API under a base URL and keeps session credentials in a
 * Store. Sign-in, MFA and password change save the returned session through keep. Authenticated
 * calls go through call or upload: they run ensureFresh, attach a Bearer header and pass the
 * request to execute. execute turns failed replies into ServerError for 5xx or ApiError otherwise,
 * with a message taken from the body. A 401 on an authenticated request clears the store and runs
 * onSignedOut, and download follows the same path but returns raw bytes.
 */
package com.calrobex.bridgehr

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class Api(private val store: Store, val base: String = "https://hrm.example/api") {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()
    /**
     * Runs after the store is cleared by a 401 on an authenticated request or a download, or by a
     * refresh the server rejects with 401; by default it does nothing.
     */
    var onSignedOut: () -> Unit = {}

    suspend fun login(username: String, password: String): JsonObject {
        val body = buildJsonObject { put("login", username); put("password", password) }
        // With auth = false there is no refresh and no header, and a 401 for a bad password does
        // not sign anyone out.
        val res = call("POST", "/v1/auth/login", body, auth = false).jsonObject
        // When MFA is required nothing is stored yet; the caller passes the returned token to
        // verifyMfa, which stores the session.
        if (!res.bool("mfa_required")) keep(res)
        return res
    }

    suspend fun verifyMfa(token: String, code: String): JsonObject {
        val body = buildJsonObject { put("mfa_token", token); put("code", code) }
        return keep(call("POST", "/v1/auth/mfa", body, auth = false).jsonObject)
    }

    suspend fun resendMfa(token: String): JsonObject {
        val body = buildJsonObject { put("mfa_token", token) }
        return call("POST", "/v1/auth/mfa/resend", body, auth = false).jsonObject
    }

    suspend fun changePassword(current: String, new: String): JsonObject {
        val body = buildJsonObject { put("current", current); put("new", new) }
        val res = call("POST", "/v1/me/password", body).o()
        // The stored session is replaced only when the response carries a session object.
        res.obj("session")?.let { keep(it) }
        return res
    }

    /**
     * Overwrites all five session fields at once; exp is in seconds, since ensureFresh multiplies
     * it by 1000.
     */
    private fun keep(res: JsonObject): JsonObject {
        store.token = res.str("token"); store.refresh = res.str("refresh")
        store.exp = res.num("exp").toLong(); store.role = res.str("role"); store.name = res.str("name")
        return res
    }

    suspend fun get(path: String) = call("GET", path, null)
    suspend fun post(path: String, body: JsonElement = JsonObject(emptyMap())) = call("POST", path, body)
    suspend fun put(path: String, body: JsonElement = JsonObject(emptyMap())) = call("PUT", path, body)
    suspend fun del(path: String) = call("DELETE", path, null)
    suspend fun delete(path: String) = del(path)
    suspend fun postObj(path: String, body: JsonElement = JsonObject(emptyMap())) = post(path, body).o()
    suspend fun request(method: String, path: String, body: JsonElement? = null) = call(method, path, body)

    /**
     * Sends the fields and an optional part named "file" as a multipart form, with auth = true, so
     * a 401 signs the user out.
     */
    suspend fun upload(path: String, fields: Map<String, String>, file: Picked?): JsonElement = withContext(Dispatchers.IO) {
        ensureFresh()
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        if (file != null) mp.addFormDataPart("file", file.name, file.bytes.toRequestBody(file.mime.toMediaType()))
        val req = Request.Builder().url("$base$path").post(mp.build())
        store.token?.let { req.header("Authorization", "Bearer $it") }
        execute(req.build(), auth = true)
    }

    /** Download a file. Returns bytes + content type + the server-supplied filename, if any.
     *  A failure is surfaced as ApiError or ServerError with the server's message. */
    suspend fun download(path: String): Downloaded = withContext(Dispatchers.IO) {
        ensureFresh()
        val req = Request.Builder().url("$base$path").get()
        store.token?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) {
                val text = r.body?.string() ?: ""
                // Unlike execute, a 401 here clears the session whatever the request.
                if (r.code == 401) { store.clear(); onSignedOut() }
                val msg = problemMessage(text) ?: "Download failed."
                // Keep 5xx distinct from other failures.
                if (r.code >= 500) throw ServerError(r.code, msg) else throw ApiError(r.code, msg)
            }
            // For the header attachment; filename="report.pdf" this gives report.pdf, an unquoted
            // name stops at the first semicolon, and a missing header gives null.
            val name = Regex("filename=\"?([^\";]+)\"?").find(r.header("Content-Disposition") ?: "")?.groupValues?.get(1)
            Downloaded(r.body?.bytes() ?: ByteArray(0), r.header("Content-Type") ?: "application/octet-stream", name)
        }
    }

    // Builds the URL for a file route with the token passed as a token= query param.
    fun fileUrl(path: String): String {
        // For "/files/7?v=2" the token is appended as "&token=…", otherwise as "?token=…".
        val q = if (path.contains("?")) "&" else "?"
        return "$base$path${q}token=${java.net.URLEncoder.encode(store.token ?: "", "UTF-8")}"
    }

    private suspend fun ensureFresh() {
        val r = store.refresh ?: return
        // With exp in seconds, 90,000 ms left returns early and 30,000 ms left triggers a refresh.
        if (store.exp * 1000 - System.currentTimeMillis() > 60_000) return
        try {
            val body = buildJsonObject { put("refresh", r) }
            // auth = false keeps call from re-entering ensureFresh.
            val res = call("POST", "/v1/auth/refresh", body, auth = false).jsonObject
            // Role and name are not updated by a refresh.
            store.token = res.str("token"); store.refresh = res.str("refresh"); store.exp = res.num("exp").toLong()
        } catch (e: IOException) {
            // Offline — keep the current token rather than sign out.
        } catch (e: ApiError) {
            if (e.status == 401) { store.clear(); onSignedOut() }   // refresh token definitively rejected
        }
    }

    private suspend fun call(method: String, path: String, body: JsonElement?, auth: Boolean = true): JsonElement = withContext(Dispatchers.IO) {
        // The refresh runs before the token is read, so the header carries the new token.
        if (auth) ensureFresh()
        val req = Request.Builder().url("$base$path")
        if (auth) store.token?.let { req.header("Authorization", "Bearer $it") }
        val rb: RequestBody? = when {
            body != null -> body.toString().toRequestBody(jsonType)
            // A POST or PUT with no body still sends "{}", and other methods send no body.
            method == "POST" || method == "PUT" -> "{}".toRequestBody(jsonType)
            else -> null
        }
        req.method(method, rb)
        execute(req.build(), auth)
    }

    /**
     * Runs blocking on the caller's thread, which is why call and upload switch to Dispatchers.IO
     * first; the body is read once, before the status is checked.
     */
    private fun execute(req: Request, auth: Boolean): JsonElement = http.newCall(req).execute().use { r ->
        val text = r.body?.string() ?: ""
        if (!r.isSuccessful) {
            if (r.code == 401 && auth) { store.clear(); onSignedOut() }
            // An error body that is not JSON, or not an object, leaves obj null, and the generic
            // message is used.
            val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            val fields = mutableMapOf<String, String>()
            // Errors without a field share the empty key, so only the last of them survives.
            obj?.arr("errors")?.forEach { fields[it.str("field")] = it.str("message") }
            // The message comes from the first non-blank field message, then a non-blank detail,
            // then the fixed text, so errors [{field:"email", message:""}] with detail "Bad input"
            // yields "Bad input".
            val msg = fields.values.firstOrNull { it.isNotBlank() } ?: obj?.str("detail")?.takeIf { it.isNotBlank() } ?: "Something went wrong."
            // 5xx is a server problem; anything else is a problem with the request itself.
            if (r.code >= 500) throw ServerError(r.code, msg) else throw ApiError(r.code, msg, fields, obj)
        }
        // A successful reply with a blank body, such as 204, yields JsonNull.
        if (text.isBlank()) JsonNull else Json.parseToJsonElement(text)
    }

    // Pull a human-readable message from an error body ({detail, errors[]}), or null.
    private fun problemMessage(text: String): String? = runCatching {
        // Only the first entry of errors is read, unlike execute, and any parse failure makes the
        // result null.
        val o = Json.parseToJsonElement(text).jsonObject
        o.arr("errors").firstOrNull()?.str("message")?.takeIf { it.isNotBlank() }
            ?: o.str("detail").takeIf { it.isNotBlank() }
    }.getOrNull()
}
