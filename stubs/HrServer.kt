/** Stand-in for the HR/payroll server, used by the tests and the start command; it is not the real server. */
package com.calrobex.bridgehr.stubs

/*
 * It runs in-process on the JDK's HTTP server at 127.0.0.1 on a free port and serves `/api/v1/…`.
 * All data comes from stubs/seed.json and lives in memory: a generic store keyed by path
 * (`/v1/r/employees/5` → list "r/employees", row 5) plus a few objects (`/v1/org`, …).
 *
 * Seeded sign-ins (also in seed.json "_readme"):
 *   ada@savanna.example      admin-pass    bridge_admin     (provider staff, tenant 0)
 *   felix@savanna.example    finance-pass  bridge_finance   MFA by SMS to 254700000002
 *   olivia@savanna.example   officer-pass  payroll_officer
 *   martin@savanna.example   manager-pass  account_manager
 *   carol@acme.example       client-pass   client_admin     (company 1, Acme Ltd)
 *   ben@baobab.example       client-pass   client_admin     (company 2, Baobab Foods Ltd)
 *   grace@acme.example       super-pass    supervisor       (company 1, employee 1)
 *   0712000202 / 254712000202  PIN 2468    employee         (field app, company 1, employee 2)
 * The MFA code is random; tests read it with sentCode(login).
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal typealias Row = MutableMap<String, JsonElement>

/** A failure the stand-in answers with `{detail, errors, code}`. */
class HttpError(val status: Int, val detail: String, val errors: List<Pair<String, String>> = emptyList(), val code: String = "") :
    Exception(detail)

class HrServer(seed: File = File("stubs/seed.json")) {
    internal val seedJson = Json.parseToJsonElement(seed.readText()).jsonObject
    internal val settings = seedJson.obj("settings")
    internal val mfaMinutes = settings.s("mfa_minutes").toIntOrNull() ?: 5
    internal val tokenMinutes = settings.s("token_minutes").toIntOrNull() ?: 60
    internal val zone = ZoneOffset.of(settings.s("utc_offset").ifEmpty { "+03:00" })

    /** Lists by key ("r/employees", "approvals", …) and single objects by key ("org", …). */
    internal val lists = LinkedHashMap<String, MutableList<Row>>()
    internal val objects = LinkedHashMap<String, Row>()
    /** Defaults a new row of a (non-catalogue) list gets, by list key. */
    internal val defaults = seedJson.obj("defaults")
    internal val resources: MutableList<JsonObject> = seedJson.arr("meta").map(::normResource).toMutableList()
    internal val nav: List<JsonObject> = seedJson.arr("nav")
    internal val roles: MutableList<JsonObject> = seedJson.arr("roles").toMutableList()

    internal class Session(val uid: Int, val exp: Long)
    internal class Challenge(val uid: Int, var code: String, var at: Long)
    internal val tokens = HashMap<String, Session>()
    internal val refreshes = HashMap<String, Int>()
    internal val challenges = HashMap<String, Challenge>()
    internal val outbox = HashMap<Int, String>()
    internal val log = Collections.synchronizedList(ArrayList<String>())
    internal val random = SecureRandom()

    /** The stand-in's clock (epoch ms); tests may move it to expire tokens or MFA challenges, or to fix the day. */
    @Volatile var now: () -> Long = System::currentTimeMillis

    internal var server: HttpServer? = null
    internal var pool: ExecutorService? = null

    init {
        seedJson.obj("data").forEach { (k, v) -> lists[k] = v.jsonArray.map { LinkedHashMap(it.jsonObject) }.toMutableList() }
        seedJson.obj("objects").forEach { (k, v) -> objects[k] = LinkedHashMap(v.jsonObject) }
        resources.forEach { lists.getOrPut("r/" + it.s("name")) { ArrayList() } }
        lists.getOrPut("users") { ArrayList() }
        // Seeded punches and check-ins are dated back from today ("days_ago", "time"), so that the register has recent days whenever it runs.
        lists.values.flatten().filter { it.containsKey("days_ago") }.forEach { r ->
            r["at"] = JsonPrimitive("${LocalDate.parse(day()).minusDays(r.remove("days_ago").s().toLong())}T${r.remove("time").s()}") }
    }

    // ---------------------------------------------------------------- public API

    fun start(): HrServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "hr-stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    val base: String get() = "http://127.0.0.1:${server?.address?.port ?: error("HrServer not started")}/api"

    fun stop() {
        server?.stop(0); pool?.shutdownNow(); server = null
    }

    /** Every request received, as "METHOD /api/v1/…?query", in order. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    /** The last MFA code sent to the user who signs in with [login] (email or phone). */
    fun sentCode(login: String): String? = synchronized(this) { findLogin(login)?.let { outbox[it.i("id")] } }

    // ---------------------------------------------------------------- transport

    internal class Out(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8",
                      val headers: Map<String, String> = emptyMap())

    internal fun serve(ex: HttpExchange) {
        val uri = ex.requestURI
        log.add(ex.requestMethod + " " + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
        val out = try {
            synchronized(this) { route(ex) }
        } catch (e: HttpError) {
            val body = mapOf("detail" to e.detail, "errors" to e.errors.map { mapOf("field" to it.first, "message" to it.second) },
                "code" to e.code)
            Out(e.status, j(body).toString().toByteArray())
        } catch (e: Exception) {
            Out(500, j(mapOf("detail" to "The stand-in failed: $e", "code" to "server_error")).toString().toByteArray())
        }
        out.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", out.type)
        ex.sendResponseHeaders(out.status, if (out.body.isEmpty()) -1 else out.body.size.toLong())
        if (out.body.isNotEmpty()) ex.responseBody.write(out.body)
    }

    internal fun route(ex: HttpExchange): Out {
        val m = ex.requestMethod.uppercase()
        val raw = ex.requestURI.rawPath
        if (!raw.startsWith("/api/v1/")) throw notFound(m, raw)
        val path = raw.removePrefix("/api/v1/").trimEnd('/').split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
        val q = query(ex.requestURI.rawQuery)
        val bytes = ex.requestBody.readBytes()
        val multipart = ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/")
        val b: JsonObject = if (multipart) parts(ex.requestHeaders.getFirst("Content-Type"), bytes) else if (bytes.isEmpty()) JsonObject(emptyMap()) else
            runCatching { Json.parseToJsonElement(bytes.decodeToString()) }.getOrElse { throw HttpError(400, "The request body is not JSON.", code = "bad_json") }
                .let { it as? JsonObject ?: JsonObject(emptyMap()) }
        // Sign-in routes need no session.
        when ("$m $path") {
            "POST auth/login" -> return ok(login(b))
            "POST auth/mfa" -> return ok(verifyMfa(b))
            "POST auth/mfa/resend" -> return ok(resendMfa(b))
            "POST auth/refresh" -> return ok(refresh(b))
        }
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim().ifEmpty { q["token"].orEmpty() }
        val s = tokens[bearer]?.takeIf { it.exp > now() / 1000 }
        val u = s?.let { find("users", it.uid) }?.takeIf { it.b("active") }
            ?: throw HttpError(401, "Session expired.", code = "unauthorized")
        val res = dispatch(m, path, q, b, u)
        val file = (res as? JsonObject)?.get("\$file").s()
        return if (file.isEmpty()) ok(res) else
            Out(200, res.jsonObject.s("\$text").toByteArray(), "text/csv; charset=utf-8", mapOf("Content-Disposition" to "attachment; filename=\"$file\""))
    }

    internal fun ok(v: JsonElement) = Out(200, v.toString().toByteArray())

    /** A download: answered as the CSV file [name] with the text [csv] (see route). */
    internal fun file(name: String, csv: String): JsonElement = j(mapOf("\$file" to name, "\$text" to csv))

    /** The parts of a multipart form as text fields (a file part gives its content). */
    internal fun parts(type: String, bytes: ByteArray): JsonObject {
        val text = String(bytes, Charsets.ISO_8859_1)
        return JsonObject(text.split("--" + type.substringAfter("boundary=").trim('"')).filter { it.contains("\r\n\r\n") }.associate { p ->
            Regex("name=\"([^\"]*)\"").find(p.substringBefore("\r\n\r\n"))!!.groupValues[1] to
                JsonPrimitive(String(p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        })
    }

    internal fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    internal fun notFound(m: String, p: String) = HttpError(404, "The stand-in has no endpoint for $m $p.", code = "not_found")

    // ---------------------------------------------------------------- sign-in, MFA, tokens

    internal fun digits(s: String) = s.filter { it.isDigit() }.let { if (it.length == 10 && it.startsWith("0")) "254" + it.drop(1) else it }

    internal fun findLogin(login: String): Row? {
        val l = login.trim()
        if (l.isEmpty()) return null
        return lists.getValue("users").firstOrNull { u ->
            u.s("email").equals(l, ignoreCase = true) || (!l.contains('@') && digits(l).length >= 9 && digits(u.s("phone")) == digits(l))
        }
    }

    internal fun isPinUser(u: Row) = u.s("role") == "employee"

    internal fun secretOk(u: Row, given: String): Boolean = given.isNotEmpty() &&
        (given == u.s("password") || given == u.s("temp_password") || (isPinUser(u) && given == u.s("pin")))

    internal fun login(b: JsonObject): JsonElement {
        val u = findLogin(b.s("login"))
        if (u == null || !secretOk(u, b.s("password")))
            throw HttpError(401, if (u != null && isPinUser(u)) "Wrong phone number or PIN." else "Wrong email or password.", code = "bad_credentials")
        if (!u.b("active")) throw HttpError(401, "This account is switched off. Ask your administrator.", code = "inactive")
        if (u.s("mfa_method").isEmpty()) return session(u)
        val token = randomToken(24)
        challenges[token] = Challenge(u.i("id"), "", now())
        return j(mapOf("mfa_required" to true, "mfa_token" to token, "method" to u.s("mfa_method"), "sent_to" to sendCode(token)))
    }

    /** Puts a fresh 6-digit code for the challenge in the outbox; returns the masked destination. */
    internal fun sendCode(token: String): String {
        val ch = challenges.getValue(token)
        val u = find("users", ch.uid)!!
        ch.code = "%06d".format(random.nextInt(1_000_000)); ch.at = now()
        outbox[ch.uid] = ch.code
        val to = if (u.s("mfa_method") == "email") u.s("email") else u.s("phone")
        lists["notifications"]?.let { add(it, mapOf("created_at" to stamp(), "channel" to u.s("mfa_method"), "recipient" to to,
            "subject" to "Sign-in code", "status" to "sent", "tenant_id" to u.i("tenant_id"))) }
        return if (u.s("mfa_method") == "email") to.replace(Regex("(?<=.).(?=[^@]*@)"), "•")
        else digits(to).let { "+" + it.take(4) + "•".repeat((it.length - 7).coerceAtLeast(0)) + it.takeLast(3) }
    }

    internal fun liveChallenge(b: JsonObject): Pair<String, Challenge> {
        val token = b.s("mfa_token")
        val ch = challenges[token]
        if (ch == null || now() - ch.at > mfaMinutes * 60_000L) {
            challenges.remove(token)
            throw HttpError(401, "That took too long. Please sign in again.", code = "mfa_expired")
        }
        return token to ch
    }

    internal fun verifyMfa(b: JsonObject): JsonElement {
        val (token, ch) = liveChallenge(b)
        if (b.s("code").filter { !it.isWhitespace() } != ch.code)
            throw HttpError(401, "That code doesn't match. Check the message and try again.", code = "mfa_wrong")
        challenges.remove(token)
        return session(find("users", ch.uid)!!)
    }

    internal fun resendMfa(b: JsonObject): JsonElement {
        val (token, _) = liveChallenge(b)
        return j(mapOf("sent_to" to sendCode(token)))
    }

    internal fun refresh(b: JsonObject): JsonElement {
        val uid = refreshes.remove(b.s("refresh")) ?: throw HttpError(401, "Session expired.", code = "unauthorized")
        val u = find("users", uid)?.takeIf { it.b("active") } ?: throw HttpError(401, "Session expired.", code = "unauthorized")
        return session(u, touch = false)
    }

    internal fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    internal fun randomToken(n: Int) = b64(ByteArray(n).also(random::nextBytes))

    /** A new access token (JWT-shaped, random signature) and single-use refresh token for [u]. */
    internal fun session(u: Row, touch: Boolean = true): JsonObject {
        val exp = now() / 1000 + tokenMinutes * 60L
        val payload = mapOf("sub" to u.s("id"), "app_user_id" to u.i("id"), "role" to u.s("role"), "exp" to exp,
            "iat" to now() / 1000, "jti" to randomToken(9))
        val token = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(j(payload).toString().toByteArray()) + "." + randomToken(32)
        val refresh = randomToken(32)
        tokens[token] = Session(u.i("id"), exp); refreshes[refresh] = u.i("id")
        if (touch) u["last_login_at"] = JsonPrimitive(stamp())
        return j(mapOf("token" to token, "refresh" to refresh, "exp" to exp, "role" to u.s("role"), "name" to u.s("name"))).jsonObject
    }

    // ---------------------------------------------------------------- routes that need a session

    internal fun dispatch(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement = when {
        path == "me" && m == "GET" -> me(u)
        path == "me" && m == "PUT" -> updateMe(u, b)
        path == "me/password" && m == "POST" -> changePassword(u, b)
        path == "meta" && m == "GET" -> j(mapOf("resources" to resources.map { r ->
            JsonObject(r + ("can" to j(ACTIONS.associateWith { r.obj("can").b(it) && allowed(u, r.s("name"), it) }))) }))
        path.startsWith("lookup/") && m == "GET" -> lookup(path.removePrefix("lookup/"), q, u)
        path == "platform/modules" && m == "GET" -> j(mapOf("rows" to nav.map { mod ->
            mapOf("module_name" to mod.s("name"), "code" to mod.s("code"), "sensitive" to mod.b("sensitive"),
                "pages" to mod.arr("pages").map { mapOf("name" to it.s("label"), "code" to it.s("code")) }) }))
        // Field app and leave: the employee's week, and the rules on check-ins, leave and loan requests.
        path == "field/week" && m == "GET" -> fieldWeek(u, q)
        m == "POST" && path in FIELD_POSTS -> generic(m, path, q, fieldPost(path, b, u), u)
        // Composed reads, actions, CSV downloads and imports of each area live in HrServer<Area>.kt;
        // what no area answers goes to the generic store.
        else -> records(m, path, q, b, u) ?: payroll(m, path, q, b, u) ?: people(m, path, q, b, u)
            ?: money(m, path, q, b, u) ?: admin(m, path, q, b, u) ?: generic(m, path, q, b, u)
    }

    /** The signed-in user with organisation, nav, grants and companies, from stored rows. */
    internal fun me(u: Row): JsonElement {
        val tid = u.i("tenant_id")
        val client = find("r/clients", tid)
        val org = objects["org"] ?: LinkedHashMap()
        val clients = lists.getValue("r/clients").filter { it["archived_at"].s().isEmpty() && (tid == 0 || it.i("id") == tid) }
        val me = linkedMapOf<String, Any?>(
            "id" to u.i("id"), "name" to u.s("name"), "role" to u.s("role"), "tenant_id" to tid, "employee_id" to u.i("employee_id"),
            "email" to u.s("email"), "phone" to u.s("phone"), "mfa_method" to u.s("mfa_method"), "is_bridge" to (tid == 0 && !isPinUser(u)),
            "org_name" to org.s("name"), "org_logo" to org.s("logo").ifEmpty { null },
            "client_name" to client?.s("name").orEmpty(), "client_logo" to client?.s("logo")?.ifEmpty { null },
            "nav" to navFor(u), "grants" to grantsFor(u), "clients" to clients.map { option("r/clients", it) },
        )
        if (isPinUser(u)) {
            val emp = find("r/employees", u.i("employee_id"))
            val site = emp?.let { find("r/sites", it.i("site_id")) }
            val today = day()
            val ins = visible("field/checkin", u).count { it.s("created_at").startsWith(today) }
            val policy = mapOf("outzone_policy" to client?.s("outzone_policy").orEmpty().ifEmpty { "flag" },
                "selfie_required" to (client?.b("selfie_required") ?: false),
                "work_start" to client?.s("work_start").orEmpty(), "work_end" to client?.s("work_end").orEmpty())
            me += mapOf("employee" to emp?.let { out("r/employees", it) },
                "site" to site?.let { mapOf("id" to it.i("id"), "name" to it.s("name"), "address" to it.s("address"),
                    "lat" to it["lat"], "lng" to it["lng"], "radius" to it["radius_m"]) },
                "lat" to site?.get("lat"), "lng" to site?.get("lng"), "radius" to site?.get("radius_m"),
                "policy" to policy, "selfie_required" to policy["selfie_required"], "checked_in" to (ins % 2 == 1))
        }
        return j(me)
    }

    internal fun updateMe(u: Row, b: JsonObject): JsonElement {
        val errs = mutableListOf<Pair<String, String>>()
        if (b.containsKey("name") && b.s("name").isBlank()) errs += "name" to "Enter your name."
        if (b.s("phone").isNotBlank() && digits(b.s("phone")).length !in 9..13) errs += "phone" to "Enter a phone number like 0712 345 678."
        if (errs.isNotEmpty()) throw HttpError(422, "Please check the highlighted fields.", errs, "invalid")
        if (b.containsKey("name")) u["name"] = JsonPrimitive(b.s("name").trim())
        if (b.containsKey("phone")) u["phone"] = JsonPrimitive(b.s("phone").trim())
        return me(u)
    }

    internal fun changePassword(u: Row, b: JsonObject): JsonElement {
        val pin = isPinUser(u)
        val word = if (pin) "PIN" else "password"
        val new = b.s("new")
        val err = when {
            !secretOk(u, b.s("current")) -> "current" to "That isn't your current $word."
            pin && !new.matches(Regex("\\d{4,6}")) -> "new" to "Use 4 to 6 digits."
            !pin && new.length < 8 -> "new" to "Use at least 8 characters."
            new == b.s("current") -> "new" to "Choose a $word you don't use now."
            else -> null
        }
        if (err != null) throw HttpError(422, err.second, listOf(err), "invalid")
        u[if (pin) "pin" else "password"] = JsonPrimitive(new); u.remove("temp_password")
        // Other sessions of this user end; the caller gets a new one.
        tokens.values.removeIf { it.uid == u.i("id") }; refreshes.values.removeIf { it == u.i("id") }
        return j(mapOf("ok" to true, "session" to session(u, touch = false)))
    }

    // ---------------------------------------------------------------- field app and leave

    /** When a punch or check-in was made (yyyy-MM-ddTHH:mm…): one stamped with an offset or Z is read on the stand-in's clock; a device punch has none. */
    internal fun at(r: Map<String, JsonElement>) = r.s("at").ifEmpty { r.s("created_at") }.let { s ->
        runCatching { OffsetDateTime.parse(s).atZoneSameInstant(zone).toLocalDateTime().toString() }.getOrDefault(s) }

    /** The week from `from`: the employee's register days (check-ins on the stand-in's clock), flagged where a check-in was outside the zone. */
    internal fun fieldWeek(u: Row, q: Map<String, String>): JsonElement {
        val from = runCatching { LocalDate.parse(q["from"]) }.getOrNull() ?: throw HttpError(400, "Give the week's first day as from=YYYY-MM-DD.", code = "bad_request")
        val days = (0L..6L).map { from.plusDays(it).toString() }
        val reg = register(u, emptyMap(), from).flatMap { it.arr("days") }.associateBy { it.s("date") }
        val outside = visible("field/checkin", u).filter { it["in_zone"].s() == "false" }.map { at(it).take(10) }.toSet()
        return j(mapOf("rows" to days.mapNotNull { d -> reg[d]?.let { if (d in outside) JsonObject(it + ("status" to JsonPrimitive("flagged"))) else it } }))
    }

    /** Checks a check-in, leave request or loan request as the server would and fills in the names a list shows (and a leave request's working days). */
    internal fun fieldPost(path: String, b: JsonObject, u: Row): JsonObject {
        val errs = mutableListOf<Pair<String, String>>()
        val extra = mutableMapOf<String, Any?>()
        when (path) {
            "field/checkin" -> {
                if (b["lat"].s().toDoubleOrNull() == null || b["lng"].s().toDoubleOrNull() == null) errs += "lat" to "The check-in has no location."
                else if (b["in_zone"].s() == "false" && find("r/clients", u.i("tenant_id")).s("outzone_policy") == "refuse")
                    errs += "lat" to "Check-in is only allowed inside the branch zone."
            }
            "leave/requests" -> {
                val type = find("r/leave-types", b.i("leave_type_id"))
                val start = runCatching { LocalDate.parse(b.s("start_date")) }.getOrNull()
                val end = runCatching { LocalDate.parse(b.s("end_date")) }.getOrNull()
                if (type == null) errs += "leave_type_id" to "Choose a leave type."
                if (start == null) errs += "start_date" to "Enter the first day, like 2025-01-31."
                if (end == null) errs += "end_date" to "Enter the last day, like 2025-01-31."
                else if (start != null && end < start) errs += "end_date" to "The last day is before the first day."
                val emp = find("r/employees", b.i("employee_id").takeIf { it != 0 } ?: u.i("employee_id"))
                if (emp == null) errs += "employee_id" to "Choose the employee."
                val company = find("r/clients", emp.i("tenant_id"))
                if (errs.isEmpty()) extra += mapOf("leave_type" to type.s("name"), "days" to start!!.datesUntil(end!!.plusDays(1)).filter { !restDay(company, it) }.count(),
                    "employee_name" to emp?.let { title("r/employees", it) }.orEmpty(), "employee_id" to emp.i("id"), "tenant_id" to emp.i("tenant_id"))
            }
            "payroll/loan-requests" -> {
                if (b.s("kind") !in setOf("advance", "loan")) errs += "kind" to "Choose an advance or a loan."
                if (b.d("amount") <= 0) errs += "amount" to "Enter the amount you need."
            }
        }
        if (errs.isNotEmpty()) throw HttpError(422, errs.first().second, errs, "invalid")
        return JsonObject(b + j(extra).jsonObject)
    }

    // ---------------------------------------------------------------- nav and grants

    internal fun granted(u: Row, grant: String): Boolean = roles.firstOrNull { it.s("code") == u.s("role") }?.strings("grants").orEmpty()
        .any { p -> Regex(p.split("*").joinToString(".*") { Regex.escape(it) }).matches(grant) }

    internal fun pageActions(p: JsonObject) = ACTIONS + p.strings("actions")

    internal fun grantsFor(u: Row) = nav.flatMap { it.arr("pages") }.flatMap { p ->
        pageActions(p).map { p.s("code") + ":" + it }.filter { granted(u, it) } }.distinct()

    internal fun navFor(u: Row) = nav.mapNotNull { mod ->
        val pages = mod.arr("pages").mapNotNull { p ->
            val can = ACTIONS.associateWith { a -> granted(u, p.s("code") + ":" + a) && (p.obj("can")[a]?.s() != "false") }
            if (can["list"] == true || can["view"] == true) JsonObject(p + ("can" to j(can))) else null
        }
        if (pages.isEmpty()) null else JsonObject(mod + ("pages" to JsonArray(pages)))
    }

    /** Whether [u] may do [action] on catalogue resource [res]: decided by the nav pages showing it, if any. */
    internal fun allowed(u: Row, res: String, action: String): Boolean {
        val pages = nav.flatMap { it.arr("pages") }.filter { it.s("resource") == res }
        return pages.isEmpty() || pages.any { granted(u, it.s("code") + ":" + action) }
    }

    // ---------------------------------------------------------------- the generic store

    internal data class Target(val key: String, val id: Int?, val rest: String)

    /** "r/employees/5/archive" → (r/employees, 5, archive); the key is everything before the first number. */
    internal fun target(path: String): Target {
        val segs = path.split('/')
        val i = segs.indexOfFirst { it.toIntOrNull() != null }
        return if (i < 0) Target(path, null, "") else Target(segs.take(i).joinToString("/"), segs[i].toInt(), segs.drop(i + 1).joinToString("/"))
    }

    internal fun generic(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement {
        val t = target(path)
        val list = lists[t.key]
        if (list == null) {
            objects[path]?.let { o ->
                if (m == "GET") return JsonObject(o)
                if (m == "PUT") { val before = JsonObject(o); merge(o, b); audit(u, "$path.update", path, o, before); return JsonObject(o) }
            }
            // A verb on a list without an id applies to every id in the body: POST casual/payments/approve {ids}.
            val parent = path.substringBeforeLast('/', "")
            val verb = path.substringAfterLast('/')
            if (m == "POST" && t.id == null && lists.containsKey(parent) && verb in VERBS)
                return j(mapOf("rows" to b.ids().map { id -> applyVerb(u, parent, one(parent, id, u), verb, b) }))
            throw notFound(m, "/v1/$path")
        }
        val res = resource(t.key)
        return when {
            m == "GET" && t.id == null -> j(mapOf("rows" to filtered(t.key, u, q).map { out(t.key, it) }))
            m == "GET" && t.rest.isEmpty() -> out(t.key, one(t.key, t.id!!, u))
            m == "POST" && t.id == null -> create(u, t.key, b)
            m == "PUT" && t.id != null -> {
                val row = one(t.key, t.id, u)
                if (res != null && !allowed(u, res.s("name"), "edit")) throw forbidden()
                val patch = b.filterKeys { it != "id" }
                validate(res, patch, patch.keys)
                val before = JsonObject(row); merge(row, JsonObject(patch)); audit(u, "${t.key}.update", t.key, row, before)
                out(t.key, row)
            }
            m == "DELETE" && t.id != null && t.rest.isEmpty() -> delete(u, t.key, one(t.key, t.id, u))
            m == "POST" && t.id != null && t.rest.isNotEmpty() -> applyVerb(u, t.key, one(t.key, t.id, u), t.rest, b)
            t.rest.isNotEmpty() -> throw notFound(m, "/v1/$path")
            else -> throw HttpError(405, "$m is not allowed on /v1/$path.", code = "method_not_allowed")
        }
    }

    internal fun create(u: Row, key: String, b: JsonObject): JsonElement {
        val list = lists.getValue(key)
        val res = resource(key)
        if (res != null && !allowed(u, res.s("name"), "create")) throw forbidden()
        // Replays carry the same client_uuid: answer with the row made the first time.
        b.s("client_uuid").takeIf { it.isNotEmpty() }?.let { id -> list.firstOrNull { it.s("client_uuid") == id }?.let { return out(key, it) } }
        val row: Row = LinkedHashMap()
        defaults.obj(key).forEach { (k, v) -> row[k] = v }
        res?.arr("fields")?.forEach { f -> f["default"]?.takeIf { it !is JsonNull }?.let { row[f.s("name")] = it } }
        b.forEach { (k, v) -> if (k != "id" && v !is JsonNull) row[k] = v }
        if (u.i("tenant_id") != 0 && (res?.b("tenant") == true || res == null)) row["tenant_id"] = JsonPrimitive(u.i("tenant_id"))
        if (isPinUser(u) && res == null) row.putIfAbsent("employee_id", JsonPrimitive(u.i("employee_id")))
        validate(res, row, res?.arr("fields")?.map { it.s("name") }.orEmpty() + "tenant_id")
        if (key == "users") uniqueLogin(row)
        val made = add(list, row)
        if (key == "r/employees") fieldLogin(made)
        audit(u, "$key.create", key, made, null)
        raised(u, key, made)
        return out(key, made)
    }

    internal fun uniqueLogin(row: Row) {
        if (row.s("email").isNotEmpty() && findLogin(row.s("email")) != null)
            throw HttpError(422, "Someone already signs in with that email.", listOf("email" to "Someone already signs in with that email."), "invalid")
        row.putIfAbsent("active", JsonPrimitive(true))
    }

    internal fun delete(u: Row, key: String, row: Row): JsonElement {
        val res = resource(key)
        if (res != null) {
            if (!res.obj("can").b("delete") || !allowed(u, res.s("name"), "delete")) throw HttpError(403, "This record can't be deleted.", code = "forbidden")
            // Refuse while other records point at it.
            val name = res.s("name")
            val refs = resources.flatMap { r -> r.arr("fields").filter { it.s("ref") == name }.map { r.s("name") to it.s("name") } } +
                (if (name == "clients") resources.filter { it.b("tenant") }.map { it.s("name") to "tenant_id" } else emptyList())
            val n = refs.sumOf { (r, f) -> lists["r/$r"].orEmpty().count { it.i(f) == row.i("id") } }
            if (n > 0) throw HttpError(409, "${res.s("singular")} is still used by $n other record(s). Archive it instead.", code = "in_use")
        }
        lists.getValue(key).remove(row)
        audit(u, "$key.delete", key, row, null)
        return JsonObject(emptyMap())
    }

    internal fun applyVerb(u: Row, key: String, row: Row, verb: String, b: JsonObject): JsonElement {
        if (verb == "delete") return delete(u, key, row)
        val patch = VERBS[verb] ?: throw HttpError(404, "There is no \"$verb\" action here.", code = "not_found")
        resource(key)?.let { if (!allowed(u, it.s("name"), if (verb == "restore") "archive" else verb.takeIf { v -> v in ACTIONS } ?: "edit")) throw forbidden() }
        val before = JsonObject(row)
        var final = true
        when (verb) {
            "archive" -> {
                if (row.s("archived_at").isNotEmpty() && b.s("exit_date").isEmpty()) throw HttpError(409, "This record is already archived.", code = "conflict")
                b.forEach { (k, v) -> if (v.s().isNotBlank()) row[k] = v }
                if (row.containsKey("active")) row["active"] = JsonPrimitive(false)
                if (row.containsKey("status")) row["status"] = JsonPrimitive(if (row.s("exit_date").isNotEmpty()) "exited" else "archived")
            }
            "restore" -> {
                if (row.containsKey("active")) row["active"] = JsonPrimitive(true)
                if (row.s("status") in setOf("archived", "exited")) row["status"] = JsonPrimitive("active")
            }
            "decide" -> {
                if (row.s("status") != "pending") throw HttpError(409, "This request was already decided.", code = "conflict")
                val yes = b["approve"]?.s() != "false"
                val selfCheck = row.i("maker_id") == u.i("id") && !row.b("allow_self")
                if (selfCheck) throw HttpError(403, "You can't approve your own request.", code = "forbidden")
                if (yes && row.i("levels") >= 2 && row.s("level1_by").isEmpty()) {
                    row["level1_by"] = JsonPrimitive(u.i("id")); row["level1_by_name"] = JsonPrimitive(u.s("name")); final = false
                } else {
                    row["status"] = JsonPrimitive(if (yes) "approved" else "rejected")
                    row["decided_by_name"] = JsonPrimitive(u.s("name")); row["decided_at"] = JsonPrimitive(stamp())
                    row["reason"] = JsonPrimitive(b.s("reason"))
                }
            }
            else -> b.forEach { (k, v) -> if (k != "ids" && v.s().isNotBlank()) row[k] = v }
        }
        patch.forEach { (k, v) -> row[k] = when (v) { "\$now" -> JsonPrimitive(stamp()); "\$today" -> JsonPrimitive(day()); else -> j(v) } }
        audit(u, "${key.substringAfterLast('/')}.$verb", key, row, before)
        val o = out(key, row)
        return if (verb == "decide") JsonObject(o + ("final" to JsonPrimitive(final))) else o
    }

    // ---------------------------------------------------------------- reading lists

    /** The rows of [key] that [u] may see: a company user sees only their company, a field employee only their own rows. */
    internal fun visible(key: String, u: Row, q: Map<String, String> = emptyMap()): List<Row> =
        filtered(key, u, q + mapOf("archived" to "any"))

    internal fun filtered(key: String, u: Row, q0: Map<String, String>): List<Row> {
        val list = lists[key] ?: return emptyList()
        val q = q0.toMutableMap()
        if (u.i("tenant_id") != 0) q["client"] = u.s("tenant_id")
        if (isPinUser(u)) q["employee"] = u.s("employee_id")
        q.putIfAbsent("archived", "0")
        val present = list.flatMap { it.keys }.toSet()
        return list.filter { r ->
            q.all { (k0, v) ->
                val k = ALIASES[k0] ?: k0.removePrefix("f.")
                when {
                    k0 == "q" -> v.isBlank() || (r - SECRETS).values.any { it is JsonPrimitive && it !is JsonNull && it.content.contains(v.trim(), ignoreCase = true) }
                    k0 == "archived" -> v == "any" || (v == "1" || v == "true") == r["archived_at"].s().isNotEmpty()
                    k0 == "client" -> v.toIntOrNull().let { c -> c == null || c == 0 || clientOf(key, r)?.let { it == c } ?: true }
                    k0 in ALIASES || k0.startsWith("f.") -> v.isEmpty() || k !in present || same(r[k], v)
                    k0 in IGNORED || k !in present || v.isEmpty() -> true
                    else -> same(r[k], v)
                }
            }
        }
    }

    internal fun clientOf(key: String, r: Row): Int? = when {
        key == "r/clients" -> r.i("id")
        r.containsKey("tenant_id") -> r.i("tenant_id")
        r.containsKey("client_id") -> r.i("client_id")
        else -> null
    }

    internal fun same(e: JsonElement?, v: String): Boolean {
        val s = e.s()
        return when (v) { "1", "true" -> s == "true" || s == v; "0", "false" -> s == "false" || s == v || s.isEmpty(); else -> s == v || s.toDoubleOrNull()?.let { it == v.toDoubleOrNull() } == true }
    }

    internal fun one(key: String, id: Int, u: Row): Row {
        val row = find(key, id)
        if (row == null || visible(key, u, mapOf("f.id" to id.toString())).isEmpty())
            throw HttpError(404, "${resource(key)?.s("singular") ?: "Record"} #$id was not found.", code = "not_found")
        return row
    }

    internal fun find(key: String, id: Int): Row? = lists[key]?.firstOrNull { it.i("id") == id }

    /** A row as the app reads it: no secrets, with `<ref>__label`, `tenant_id__label` and `client_name` filled in. */
    internal fun out(key: String, row: Row): JsonObject {
        val o = LinkedHashMap(row)
        SECRETS.forEach { o.remove(it) }
        resource(key)?.arr("fields")?.filter { it.s("ref").isNotEmpty() }?.forEach { f ->
            find("r/" + f.s("ref"), row.i(f.s("name")))?.let { o[f.s("name") + "__label"] = JsonPrimitive(title("r/" + f.s("ref"), it)) }
        }
        val cid = clientOf(key, row)?.takeIf { key != "r/clients" }
        find("r/clients", cid ?: 0)?.let { c ->
            if (row.containsKey("tenant_id")) o.putIfAbsent("tenant_id__label", JsonPrimitive(c.s("name")))
            o.putIfAbsent("client_name", JsonPrimitive(c.s("name")))
        }
        return JsonObject(o)
    }

    internal fun title(key: String, r: Row): String {
        if (key == "r/employees") return (r.s("first_name") + " " + r.s("last_name")).trim()
        val f = resource(key)?.s("title_field").orEmpty()
        return listOf(f, "name", "label", "title", "number", "code").map { r.s(it) }.firstOrNull { it.isNotEmpty() } ?: "#${r.i("id")}"
    }

    internal fun option(key: String, r: Row) = mapOf("id" to r.i("id"), "label" to title(key, r),
        "sub" to listOf("staff_no", "kra_pin", "code", "job_title", "email").map { r.s(it) }.firstOrNull { it.isNotEmpty() }.orEmpty())

    internal fun lookup(res: String, q: Map<String, String>, u: Row): JsonElement {
        val key = "r/$res"
        if (!lists.containsKey(key)) throw notFound("GET", "/v1/lookup/$res")
        return j(mapOf("options" to filtered(key, u, q - "archived").map { option(key, it) }))
    }

    // ---------------------------------------------------------------- catalogue and validation

    internal fun resource(key: String): JsonObject? = if (!key.startsWith("r/")) null else resources.firstOrNull { it.s("name") == key.removePrefix("r/") }

    internal fun normResource(o: JsonObject): JsonObject {
        val name = o.s("name")
        val label = o.s("label").ifEmpty { words(name) }
        val fields = o.arr("fields").map { f ->
            val n = f.s("name")
            JsonObject(j(mapOf("name" to n, "label" to words(n.removeSuffix("_id")), "type" to "text", "required" to false,
                "options" to emptyList<String>(), "ref" to "", "list" to false, "read_only" to false, "sensitive" to false,
                "help" to "", "default" to null, "tab" to "", "thumb" to "")).jsonObject + f)
        }
        val can = ACTIONS.associateWith { o.obj("can")[it]?.s() != "false" }
        return JsonObject(j(mapOf("name" to name, "label" to label, "singular" to label.removeSuffix("s"), "module" to "",
            "tenant" to false, "help" to "", "tabs" to emptyList<String>(),
            "title_field" to fields.firstOrNull { it.s("type") != "image" }?.s("name").orEmpty())).jsonObject +
            o + mapOf("can" to j(can), "fields" to JsonArray(fields)))
    }

    internal fun words(n: String) = n.replace('_', ' ').replace('-', ' ').replaceFirstChar { it.uppercase() }

    internal fun validate(res: JsonObject?, row: Map<String, JsonElement>, keys: Collection<String>) {
        if (res == null) return
        val errs = mutableListOf<Pair<String, String>>()
        for (f in res.arr("fields")) {
            val n = f.s("name")
            if (n !in keys || f.b("read_only")) continue
            val v = row[n].s().trim().let { if (f.s("type") == "ref" && it.toDoubleOrNull() == 0.0) "" else it }
            val label = f.s("label")
            val opts = f.strings("options")
            val msg = when {
                v.isEmpty() -> if (f.b("required")) "$label is required." else null
                f.s("type") in setOf("number", "money") && v.toDoubleOrNull() == null -> "$label must be a number."
                f.s("type") == "email" && !v.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> "Enter a valid email address."
                f.s("type") == "date" && !v.matches(Regex("\\d{4}-\\d{2}-\\d{2}.*")) -> "Enter a date like 2025-01-31."
                f.s("type") == "enum" && opts.isNotEmpty() && v !in opts -> "Choose one of: ${opts.joinToString(", ")}."
                f.s("type") == "ref" && find("r/" + f.s("ref"), v.toDoubleOrNull()?.toInt() ?: -1) == null -> "Choose an existing ${words(f.s("ref")).lowercase()}."
                else -> null
            }
            if (msg != null) errs += n to msg
        }
        if (res.b("tenant") && "tenant_id" in keys && row.i("tenant_id") == 0)
            errs += "tenant_id" to "Choose a company."
        if (errs.isNotEmpty()) throw HttpError(422, "Please check the highlighted fields.", errs, "invalid")
    }

    // ---------------------------------------------------------------- small helpers

    internal fun add(list: MutableList<Row>, row: Map<String, Any?>): Row {
        val r: Row = LinkedHashMap()
        r["id"] = JsonPrimitive((list.maxOfOrNull { it.i("id") } ?: 0) + 1)
        row.forEach { (k, v) -> r[k] = j(v) }
        r.putIfAbsent("created_at", JsonPrimitive(stamp()))
        list.add(r)
        return r
    }

    internal fun merge(row: Row, b: JsonObject) = b.forEach { (k, v) -> if (k != "id") row[k] = v }

    internal fun audit(u: Row, action: String, key: String, row: Row, before: JsonObject?) {
        val list = lists["audit"] ?: return
        if (key == "audit") return
        add(list, mapOf("at" to stamp(), "actor_id" to u.i("id"), "actor_name" to u.s("name"), "action" to action,
            "entity" to key.substringAfterLast('/'), "entity_id" to row.i("id"), "tenant_id" to (clientOf(key, row) ?: 0),
            "before" to before?.let { JsonObject(it - SECRETS) }, "after" to JsonObject(row - SECRETS)))
    }

    internal fun forbidden() = HttpError(403, "You don't have access to do that.", code = "forbidden")

    internal fun stamp() = Instant.ofEpochMilli(now()).atOffset(zone).truncatedTo(ChronoUnit.SECONDS).toString()
    internal fun day() = Instant.ofEpochMilli(now()).atOffset(zone).toLocalDate().toString()

    internal companion object {
        val ACTIONS = listOf("list", "view", "create", "edit", "archive", "delete")
        val FIELD_POSTS = setOf("field/checkin", "leave/requests", "payroll/loan-requests")
        val SECRETS = setOf("password", "temp_password", "pin", "admin_password")
        /** Query parameters that filter a row field of another name. */
        val ALIASES = mapOf("employee" to "employee_id", "payee" to "payee_id", "run" to "run_id", "tenant" to "tenant_id")
        val IGNORED = setOf("limit", "token", "format", "from", "to", "year", "unmatched")
        /** What each action verb sets on the row ("$now" / "$today" become the time or date). */
        val VERBS: Map<String, Map<String, Any?>> = mapOf(
            "approve" to mapOf("status" to "approved", "approved_at" to "\$now"), "reject" to mapOf("status" to "rejected"),
            "submit" to mapOf("status" to "submitted"), "review" to mapOf("status" to "reviewed"),
            "calculate" to mapOf("status" to "calculated"), "reopen" to mapOf("status" to "calculated"),
            "lock" to mapOf("status" to "locked", "locked_at" to "\$now"), "verify" to mapOf("status" to "verified"),
            "issue" to mapOf("status" to "issued", "issue_date" to "\$today", "etims_status" to "queued"),
            "cancel" to mapOf("status" to "cancelled"), "release" to mapOf("status" to "released", "released_at" to "\$now"),
            "pay" to mapOf("status" to "paid", "paid_at" to "\$now"), "mark-paid" to mapOf("status" to "paid", "paid_at" to "\$now"),
            "aba" to mapOf("status" to "processing"), "resolve" to mapOf("resolved" to true),
            "archive" to mapOf("archived_at" to "\$now"), "restore" to mapOf("archived_at" to null),
            "decide" to emptyMap(), "delete" to emptyMap(),
        )
    }
}

// ---------------------------------------------------------------- JSON helpers (kotlinx-serialization-json only)

internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

/** Text of a primitive ("" for null, objects and arrays). */
internal fun JsonElement?.s(): String = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""
internal fun Map<String, JsonElement>?.s(k: String) = this?.get(k).s()
internal fun Map<String, JsonElement>?.i(k: String) = s(k).toDoubleOrNull()?.toInt() ?: 0
internal fun Map<String, JsonElement>?.b(k: String) = s(k) == "true"
internal fun Map<String, JsonElement>?.d(k: String) = s(k).toDoubleOrNull() ?: 0.0
/** [v] rounded to cents. */
internal fun round2(v: Double) = Math.round(v * 100) / 100.0
internal fun Map<String, JsonElement>?.obj(k: String): JsonObject = this?.get(k) as? JsonObject ?: JsonObject(emptyMap())
internal fun Map<String, JsonElement>?.arr(k: String): List<JsonObject> = (this?.get(k) as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
internal fun Map<String, JsonElement>?.strings(k: String): List<String> = (this?.get(k) as? JsonArray)?.map { it.s() }.orEmpty()
internal fun JsonObject.ids(): List<Int> = (this["ids"] as? JsonArray)?.mapNotNull { it.s().toDoubleOrNull()?.toInt() }.orEmpty()
