// The start command's launcher (not a test: plain `mvn test` skips it). It starts the HR server stand-in
// (HrServer) on this machine, points the app at it (system property bridgehr.api), installs the AndroidKeyStore
// stand-in, starts the app the way the launcher does (the manifest's MAIN/LAUNCHER activity), lets it settle and
// writes a PNG of the window to target/screenshot.png (or -Dlaunch.out=...).
// Run:  mvn -q test -Dtest=LaunchApp   (optionally -Dlaunch.login=... -Dlaunch.password=... to sign in first)
package com.calrobex.bridgehr.stubs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.Store
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test fun launch() {
        val server = HrServer().start()
        System.setProperty("bridgehr.api", server.base)
        FakeAndroidKeyStore.install()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        System.getProperty("launch.login")?.let { login ->
            runBlocking { Api(Store(ctx), server.base).login(login, System.getProperty("launch.password", "")) }
        }
        val intent = checkNotNull(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)) { "no MAIN/LAUNCHER activity in the manifest" }
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File(System.getProperty("launch.out", "target/screenshot.png")).absoluteFile
                out.parentFile.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("[launch] ${activity.javaClass.name} ${view.width}x${view.height} -> $out")
            }
        }
        server.stop()
    }
}
