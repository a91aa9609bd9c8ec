package com.calrobex.bridgehr.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import com.calrobex.bridgehr.ApiError
import com.calrobex.bridgehr.Picked
import com.calrobex.bridgehr.label
import java.io.ByteArrayOutputStream
import java.io.File

// ── Data ──────────────────────────────────────────────────────────

/** A [DataState] that loads [path] now and whenever [path] or one of [keys] changes; a null path loads nothing. */
@Composable
fun rememberData(path: String?, vararg keys: Any?): DataState {
    val api = LocalApi.current
    val scope = rememberCoroutineScope()
    // The DataState is created once for this call site; later recompositions reuse it with the api
    // and scope it was first given.
    val d = remember { DataState(api, scope) }
    // The path is set on every recomposition, before the effect runs, so load() always reads the
    // current path.
    d.path = path
    // A null path clears the data instead of keeping the last result. Changing any of the keys
    // reloads even when the path is the same.
    LaunchedEffect(path, *keys) { if (path == null) d.data = null else d.load() }
    return d
}

/** Per-field messages of a failed request, keyed by field name; empty for any other failure. */
fun fieldErrors(e: Throwable): Map<String, String> = (e as? ApiError)?.fields ?: emptyMap()
/**
 * Without a separate JVM name, this extension and the top-level fieldErrors(Throwable) would
 * compile to the same JVM signature and clash.
 */
@JvmName("fieldErrorsOf") fun Throwable.fieldErrors(): Map<String, String> = fieldErrors(this)

// ── Roles ─────────────────────────────────────────────────────────

/** Staff role codes and their names: the provider's roles first, then the company's. */
val ROLE_NAMES: Map<String, String> = linkedMapOf(
    "bridge_admin" to "Provider admin",
    "bridge_finance" to "Provider finance",
    "payroll_officer" to "Payroll officer",
    "account_manager" to "Account manager",
    "client_admin" to "Company HR admin",
    "supervisor" to "Supervisor",
)

/** One line on what each role does. */
val ROLE_BLURBS: Map<String, String> = mapOf(
    "bridge_admin" to "Runs the provider: companies, users, settings and every approval.",
    "bridge_finance" to "Invoices, payments and payout releases.",
    "payroll_officer" to "Prepares payroll runs, payouts and statutory returns for companies.",
    "account_manager" to "Looks after a set of companies and their people.",
    "client_admin" to "The company's HR admin: staff, leave and payroll sign-off.",
    "supervisor" to "Day-to-day staff: attendance, leave and corrections for their team.",
)

/**
 * Codes missing from ROLE_NAMES still get a readable name through label().
 */
fun roleName(code: String): String = ROLE_NAMES[code] ?: label(code)

// ── Files ─────────────────────────────────────────────────────────

val IMAGE_TYPES = arrayOf("image/*")
/**
 * A CSV file may be reported under any of these MIME types, so all of them are offered; otherwise
 * it could show greyed out in the picker.
 */
val CSV_TYPES = arrayOf("text/csv", "text/comma-separated-values", "text/plain", "application/vnd.ms-excel")
val ANY_TYPES = arrayOf("*/*")

/**
 * Downloads [path] and saves it in the app's Downloads folder under the server's file name, else
 * [fallback]; toasts where it went, or the error. Null when it failed.
 */
suspend fun download(ctx: Ctx, context: Context, path: String, fallback: String): Saved? {
    // This is only set when the block reaches its end, so it stays null whenever the download or
    // the write fails.
    var saved: Saved? = null
    ctx.act {
        val d = ctx.api.download(path)
        // The app's own external Downloads folder needs no storage permission. It is null when
        // external storage is unavailable, and the internal files folder is used instead.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        // Slashes are replaced so the server's name cannot reach into a subfolder; for example
        // "a/b.pdf" is saved as "a-b.pdf". A file with the same name is overwritten.
        val f = File(dir, (d.filename ?: fallback).replace('/', '-'))
        f.writeBytes(d.bytes)
        saved = Saved(f.path, Uri.fromFile(f))
        ctx.toast("Saved to ${f.path}")
    }
    return saved
}

/** Opens a file picker; call it with the MIME types to offer (all files when none are given). */
class FilePicker internal constructor(private val open: (Array<String>) -> Unit) : (Array<String>) -> Unit {
    /**
     * These are the MIME types handed to the picker.
     */
    override fun invoke(types: Array<String>) = open(types)
    /**
     * Calling the picker with no argument offers every file type.
     */
    operator fun invoke() = open(ANY_TYPES)
}

/** A document picker that hands the chosen file to [onPicked]. */
@Composable
fun rememberFilePicker(onPicked: (Picked) -> Unit): FilePicker {
    val context = LocalContext.current
    // The uri is null when the user cancels, and in that case onPicked is not called.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onPicked(readPicked(context, uri))
    }
    // Keyed on the launcher so the picker never launches a stale launcher.
    return remember(launcher) { FilePicker { launcher.launch(it) } }
}

private fun readPicked(context: Context, uri: Uri): Picked {
    val cr = context.contentResolver
    // The provider's display name is preferred. If it has none, the uri's last path segment is
    // used, and then "file".
    val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "file"
    // The whole file is read into memory at once. A provider that gives no stream yields an empty
    // byte array rather than an error.
    val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    // An unknown type is reported as "application/octet-stream".
    return Picked(name, bytes, cr.getType(uri) ?: "application/octet-stream")
}

/** The picked image, scaled down, as a PNG data: URL; throws when it is not a readable image. */
fun imageDataUrl(p: Picked): String {
    // SVG is recognised by its MIME type, not by its bytes.
    val bmp = decodePicture(p.bytes, p.mime.contains("svg")) ?: throw IllegalArgumentException("That file isn't an image we can read.")
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument has no effect here.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    // NO_WRAP keeps the Base64 on one line; line breaks inside the data: URL would break it.
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

// ── Documents ─────────────────────────────────────────────────────

/** HTML-escapes [s]. */
fun esc(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

/**
 * The mask drops alpha, so 0xFF1A2B3C gives "#1A2B3C". Translucent colours therefore print fully
 * opaque.
 */
private fun css(c: Color) = "#%06X".format(c.toArgb() and 0xFFFFFF)

/** A whole HTML page around a document [body], with the styles the document classes use. */
fun htmlPage(title: String, body: String): String = """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1"><title>${esc(title)}</title><style>
body{font-family:sans-serif;color:${css(Qf.ink)};background:#fff;margin:0;padding:16px;font-size:13px}
.doc{max-width:800px;margin:0 auto}
.docHead{display:flex;justify-content:space-between;gap:16px;padding-bottom:12px;border-bottom:2px solid ${css(Qf.brand)};margin-bottom:14px}
.docHead img{height:48px;max-width:160px}
.docHead h2{margin:0 0 4px;font-size:18px}
.docTitle{font-size:18px;font-weight:700;color:${css(Qf.brand)}}
.docCols{display:flex;justify-content:space-between;gap:16px;margin-bottom:14px}
.docTable{width:100%;border-collapse:collapse;margin:8px 0}
.docTable th{text-align:left;font-size:11px;text-transform:uppercase;color:${css(Qf.inkSoft)};border-bottom:1px solid ${css(Qf.line)};padding:6px}
.docTable td{border-bottom:1px solid ${css(Qf.line)};padding:6px;vertical-align:top}
.docTotal td{font-weight:700;border-top:2px solid ${css(Qf.ink)}}
.r{text-align:right}
.small{font-size:11.5px;color:${css(Qf.inkSoft)}}
.muted{color:${css(Qf.inkFaint)}}
.mono{font-family:monospace}
.kv{display:grid;grid-template-columns:auto 1fr;gap:4px 12px;margin:0}
.kv dt{color:${css(Qf.inkSoft)}}
.kv dd{margin:0}
.etims{display:flex;gap:14px;align-items:flex-start;border:1px dashed ${css(Qf.line)};border-radius:8px;padding:10px;margin-top:12px}
.etims img{width:110px;height:110px}
.pill{display:inline-block;padding:2px 8px;border-radius:10px;font-size:11px;font-weight:600;background:${css(Qf.surface2)};color:${css(Qf.inkSoft)}}
.pill.ok{background:${css(Qf.okSoft)};color:${css(Qf.ok)}}
.pill.warn{background:${css(Qf.warnSoft)};color:${css(Qf.warn)}}
.pill.danger{background:${css(Qf.dangerSoft)};color:${css(Qf.danger)}}
.pill.info{background:${css(Qf.accentSoft)};color:${css(Qf.accent)}}
</style></head><body>$body</body></html>"""

// The page being printed; kept until it has loaded, so it is not collected first.
private var printing: WebView? = null

/** Prints [html] through Android's print framework (which also offers Save as PDF). */
fun printHtml(context: Context, html: String, title: String) {
    val web = WebView(context)
    // A static reference keeps the WebView alive until onPageFinished; otherwise it could be
    // collected before printing. A second call replaces the first reference.
    printing = web
    web.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            // The print adapter is made only after the page has finished loading, because printing
            // earlier would give an empty document.
            pm.print(title, view.createPrintDocumentAdapter(title), PrintAttributes.Builder().build())
            // The reference is released once the job has been handed to the print framework.
            printing = null
        }
    }
    // With no base URL, relative links and images cannot resolve, so pictures must be absolute or
    // data: URLs, such as those from imageDataUrl.
    web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
}

/** Prints [html], titled by its `<title>`. */
fun Context.printHtml(html: String) =
    printHtml(this, html, Regex("<title>(.*?)</title>").find(html)?.groupValues?.get(1) ?: "Document")

/** Saves [html] as a PDF: the print dialog, whose printer list offers Save as PDF. */
fun Context.saveDocument(html: String, title: String) = printHtml(this, html, title)
