package com.valmerix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start, as the README runs it (`-Dtest=StartTest`): Robolectric, the host, has made
 * `App` (the manifest's application) with the server's stand-in up; the manifest's launcher
 * activity is started by its launch Intent, and the screen that the app then shows is drawn into
 * target/start.png. A new install has no session, so that is the sign-in screen.
 */
@RunWith(ServerTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val screens = Screens()

    @After fun end() = screens.close()

    @Test fun start() {
        screens.launch()
        val shown = screens.next<LoginActivity>()
        assertEquals("تسجيل الدخول", shown.window.decorView.texts().first())
        val root = shown.window.decorView
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
