package com.ellefen.www

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * Not a test: the app's start. Starts the backend stand-in in this JVM, then the launcher activity of
 * AndroidManifest.xml as the host would, follows the screens it opens, prints each view tree and
 * writes a PNG of each screen to target/launch/. Left out of the normal run by the surefire excludes;
 * run it with  mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {

    @Test
    fun launch() {
        AppHost.start()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        shoot(splash, "1-splash")

        AppHost.idleFor(2000)
        val next = shadowOf(splash).nextStartedActivity ?: error("the splash opened nothing")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        repeat(30) { AppHost.idleFor(100) } // 3 s, in steps that let images arrive (Glide loads off the main thread)
        shoot(main, "2-main")
        // the dialogs still open (the first-run agreement, an upgrade prompt), each over the screen, dimmed
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEachIndexed { i, dialog ->
            println("== dialog")
            shoot(dialog.window!!.decorView, "3-main-dialog-$i", main.window.decorView, dialog.window!!.attributes.dimAmount)
        }
        // the permission the screen asked for, allowed as a user would, and what it then downloaded
        shadowOf(main).lastRequestedPermission?.let { asked ->
            println("== permission asked: ${asked.requestedPermissions.joinToString()} (allowed)")
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
            val dir = File(com.ellefen.www.Config.IMG_DOWN_PATH)
            AppHost.idleUntil { (dir.list()?.size ?: 0) >= 6 }
            println("downloaded to $dir: ${dir.list()!!.sorted().joinToString()}")
        }
    }

    private fun shoot(activity: Activity, name: String) {
        println("== ${activity.javaClass.name}")
        shoot(activity.window.decorView, name)
    }

    /** A PNG of [root]; a dialog's [root] is drawn centred over [under], dimmed by [dim]. */
    private fun shoot(root: View, name: String, under: View? = null, dim: Float = 0f) {
        dump(root, 0)
        val back = under ?: root
        val bitmap = Bitmap.createBitmap(back.width.coerceAtLeast(1), back.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (under != null) {
            under.draw(canvas)
            canvas.drawColor(Color.argb((dim * 255).toInt(), 0, 0, 0))
            canvas.translate((back.width - root.width) / 2f, (back.height - root.height) / 2f)
        }
        root.draw(canvas)
        val out = File("target/launch/$name.png").absoluteFile
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out (${bitmap.width}x${bitmap.height})")
    }

    private fun dump(view: View, depth: Int) {
        val id = if (view.id != View.NO_ID && view.id != 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text + shown)
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}
