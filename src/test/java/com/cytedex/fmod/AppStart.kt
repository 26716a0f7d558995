/*
 * Follows the start chain one activity at a time. Each started intent is taken from the current
 * activity's shadow and built as the next activity, until one starts nothing. Native graphics mode
 * makes draw() produce real pixels for the saved images.
 */
package com.cytedex.fmod

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as a tap on its icon does, on Robolectric: the manifest's Application, then the
 * launcher activity and whatever it opens. Saves a PNG of each window on screen under target/start/
 * and prints which activity and dialogs are showing. Run with `mvn test -Dtest=AppStart`; the
 * test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Sets up the provider that initializes the process lifecycle before any activity starts.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.cytedex.fmod", SplashActivity::class.java.name)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Runs the main-looper tasks that are due now, so any start they make is recorded before
        // the loop reads it.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            // Reading the next started intent consumes it; the chain ends at the first activity
            // that starts nothing.
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val out = File("target/start").apply { mkdirs() }
        println("activity: ${activity.javaClass.name}")
        save(activity.window.decorView, File(out, "activity.png"))
        // The shown-dialog list also keeps dismissed dialogs, so only those still showing are
        // saved.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEachIndexed { i, dialog ->
            println("dialog: ${dialog.javaClass.name}")
            save(dialog.window!!.decorView, File(out, "dialog$i.png"))
        }
        println("screens saved in ${out.absolutePath}")
    }

    private fun save(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
