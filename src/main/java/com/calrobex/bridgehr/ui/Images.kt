package com.calrobex.bridgehr.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.caverock.androidsvg.SVG
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.Downloaded
import com.calrobex.bridgehr.R
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// ---- HRMS pictures ----------------------------------------------------------------------
// Pictures come as a server path, a data: URI or an http(s) URL. We fetch the bytes
// ourselves and decode a down-sampled bitmap.

// Target size in px for the long edge of decoded pictures.
private const val MAX_PX = 640

// Up to 24 MB of decoded pictures, sized by their byte count.
private val mem = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}

fun decodePicture(bytes: ByteArray, svg: Boolean, maxPx: Int = MAX_PX): Bitmap? = runCatching {
    if (svg) {
        val s = SVG.getFromString(String(bytes, Charsets.UTF_8))
        // A size of zero or less falls back to the viewBox, then to 256.
        val w = s.documentWidth.takeIf { it > 0 } ?: s.documentViewBox?.width() ?: 256f
        val h = s.documentHeight.takeIf { it > 0 } ?: s.documentViewBox?.height() ?: 256f
        // Scale so that the long edge is maxPx.
        val k = maxPx / maxOf(w, h)
        val bmp = Bitmap.createBitmap(
            maxOf(1, (w * k).toInt()), maxOf(1, (h * k).toInt()), Bitmap.Config.ARGB_8888,
        )
        // Give the SVG a viewBox so that it is scaled onto the whole bitmap.
        if (s.documentViewBox == null) s.setDocumentViewBox(0f, 0f, w, h)
        // Rendering is sized by the document width and height, so these must match the bitmap
        // before renderToCanvas.
        s.setDocumentWidth(bmp.width.toFloat())
        s.setDocumentHeight(bmp.height.toFloat())
        s.renderToCanvas(Canvas(bmp))
        bmp
    } else {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // Doubles the sample size while the halved long edge still reaches maxPx, so the result
        // keeps its long edge at or above maxPx. A 3000 px edge with maxPx 640 gives sample 4, a
        // 750 px edge; 1280 px gives sample 2, exactly 640. If the bounds pass fails, outWidth and
        // outHeight are -1 and sample stays 1.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= maxPx) sample *= 2
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}.getOrNull()

// data: URL → bytes (svg flag).
fun dataUrlBytes(src: String): Pair<ByteArray, Boolean>? = runCatching {
    val comma = src.indexOf(',')
    // Assumes the "data:" prefix; with no comma, substring throws and runCatching returns null.
    val meta = src.substring(5, comma)                 // "image/svg+xml;base64"
    val payload = src.substring(comma + 1)
    val bytes = if (meta.endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT)
    else URLDecoder.decode(payload, "UTF-8").toByteArray(Charsets.UTF_8)
    // The second value is true only for image/svg types and tells decodePicture to render as SVG.
    bytes to meta.startsWith("image/svg")
}.getOrNull()

// Loads a picture from a data: URI, a server path or an http(s) URL, cached in memory.
suspend fun loadPicture(api: Api, src: String, maxPx: Int = MAX_PX): Bitmap? {
    // The key holds only the hash and length of src, so two sources with the same hash and length
    // share one entry. Including maxPx caches each size of one picture separately.
    val key = "${src.hashCode()}:${src.length}:$maxPx"
    mem[key]?.let { return it }
    return withContext(Dispatchers.IO) {
        val bmp = when {
            src.startsWith("data:") -> dataUrlBytes(src)?.let { decodePicture(it.first, it.second, maxPx) }
            src.startsWith("/") -> runCatching { api.download(src) }.getOrNull()
                ?.let { decodePicture(it.bytes, it.mime.contains("svg"), maxPx) }
            // Creates a new client for each call. An SVG is detected only by a URL ending in
            // ".svg".
            src.startsWith("http") -> runCatching {                       // plain https fetch — no session
                OkHttpClient().newCall(Request.Builder().url(src).build())
                    .execute().use { it.body?.bytes() }
            }.getOrNull()?.let { decodePicture(it, src.endsWith(".svg"), maxPx) }
            else -> null
        }
        // Only successful decodes are cached, so failures are retried on the next call.
        bmp?.also { mem.put(key, it) }
    }
}

@Composable
fun rememberPicture(src: String?, maxPx: Int = MAX_PX): ImageBitmap? {
    val api = LocalApi.current
    // Keyed on src and maxPx, so a change of either starts a new load and shows null until it
    // completes.
    return produceState<ImageBitmap?>(null, src, maxPx) {
        value = if (src.isNullOrEmpty()) null else loadPicture(api, src, maxPx)?.asImageBitmap()
    }.value
}

@Composable
fun Picture(
    src: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Fit,
    maxPx: Int = MAX_PX,
    placeholder: @Composable () -> Unit = {},
) {
    val img = rememberPicture(src, maxPx)
    // Shows the placeholder while loading and when the load fails.
    if (img != null) Image(img, null, modifier, contentScale = scale)
    else Box(modifier, contentAlignment = Alignment.Center) { placeholder() }
}

// The company logo from res/drawable/qf_logo.
@Composable
fun QfLogo(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.qf_logo),
        contentDescription = "Example Corp",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
