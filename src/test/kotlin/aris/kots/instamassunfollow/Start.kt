/*
 * Gives a look at the app without a phone. It starts MainActivity, optionally logs in from system
 * properties, prints the visible texts depth-first and draws the window to a PNG. It asserts
 * nothing, so it passes unless a step throws.
 */
package aris.kots.instamassunfollow

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric, in place of a phone, starts MainActivity with the manifest's InstaApplication.
 * Given -Dusername and -Dpassword it logs in as a user does. It then prints the screen's texts and saves
 * it as target/screen.png. Run: mvn -q test -Dtest=Start [-Dusername=demo -Dpassword=demo123]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val activity = startMainActivity()
        val username = System.getProperty("username")
        val password = System.getProperty("password")
        if (username != null && password != null) {
            activity.logIn(username, password)
            // The result is ignored: after 10 s the screen is captured whatever it shows.
            runUntil { activity.loginError.isShown || activity.massRemoveButton.isShown }
        }
        val view = activity.window.decorView
        printTexts(view)
        // The bitmap is sized to the laid-out decor view; createBitmap throws when either side is
        // 0.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        // Edit fields are left out, so the typed username and password never reach the output.
        if (view is TextView && view !is EditText && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
