package com.solvenor.digitalsignageplayer

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part of starting the app, run by the README's start command, not by the test suite:
 * `mvn -B test -Dtest=PlayerLauncher -Dlaunch.script=FILE`. Robolectric creates PlayerApplication;
 * this starts the manifest's launcher activity, starts the activities and services the app asks
 * for, keeps the main looper running in real time, and performs the script's steps, one a line:
 * `type ID TEXT`, `click ID`, `tap X Y`, `key NAME`, `dialog BUTTON_TEXT`, `wait SECONDS`,
 * `screenshot PATH` (# starts a comment). After each step it prints the visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerLauncher {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val stopped = HashSet<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val created = HashSet<ServiceController<out Service>>()
    private val binders = HashMap<ServiceController<out Service>, IBinder?>()
    private val stopping = HashSet<ServiceController<out Service>>()

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        // The disk Robolectric reports has no free space unless told: give it 4 GB, as a device would have.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        // Services are built up front so that a bind finds each one's binder, as the system would
        // hand it over; each is created when the app starts it.
        for (info in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info.name) as Class<Service>
            val intent = Intent(app, cls)
            val controller = Robolectric.buildService(cls, intent)
            services[info.name] = controller
            binders[controller] = controller.get().onBind(intent)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), binders[controller])
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        startActivity(launcher)
        follow()
        val script = System.getProperty("launch.script")?.let { File(it).readLines() } ?: listOf("wait 5")
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println(">>> $line")
            step(line.split(" ", limit = 3))
            follow()
            printScreen()
        }
        activities.reversed().forEach { it.get().finish() }
        follow()
        created.forEach { it.destroy() }
    }

    private fun step(words: List<String>) {
        val activity = top() ?: return
        when (words[0]) {
            "type" -> (view(activity, words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "click" -> view(activity, words[1]).performClick()
            "tap" -> tap(activity, words[1].toFloat(), words[2].toFloat())
            "key" -> key(activity, KeyEvent.keyCodeFromString(words[1]))
            "dialog" -> dialogButton(words.drop(1).joinToString(" ")).performClick()
            "wait" -> run((words[1].toDouble() * 1000).toLong())
            "screenshot" -> screenshot(activity, File(words[1]))
            else -> println("Unknown step: ${words[0]}")
        }
    }

    private fun view(activity: Activity, idName: String): View {
        val id = activity.resources.getIdentifier(idName, "id", app.packageName)
        return activity.findViewById(id) ?: throw IllegalArgumentException("No view $idName on screen")
    }

    private fun tap(activity: Activity, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    private fun key(activity: Activity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun dialogButton(text: String): View {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: throw IllegalStateException("No dialog")
        return views(dialog.window!!.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString().equals(text, true) && it.isClickable }
            ?: throw IllegalArgumentException("No button $text in the dialog")
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialogView ->
            val canvas = Canvas(bitmap)
            canvas.translate(((root.width - dialogView.width) / 2).toFloat(), ((root.height - dialogView.height) / 2).toFloat())
            dialogView.draw(canvas)
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot saved to ${file.absolutePath}")
    }

    /** Runs the main looper in step with the wall clock for the given time, following the app. */
    private fun run(millis: Long) {
        val end = System.nanoTime() + millis * 1_000_000
        var last = System.nanoTime()
        while (System.nanoTime() < end) {
            Thread.sleep(10)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            follow()
        }
    }

    /** Starts what the app asked for since the last look, and drops what it finished. */
    private fun follow() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val controller = services[intent.component!!.className] ?: continue
            stopping.remove(controller)
            if (created.add(controller)) {
                controller.create()
                println("=== Service started: ${controller.get().javaClass.simpleName}")
                runningServices()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services[intent.component!!.className]?.takeIf { it in created }?.let { stopping.add(it) }
        }
        // As on a device, a stopped service lives on while a client is bound to it. Only a service
        // with a binder can be bound, and PlayerService is the app's only one.
        for (controller in stopping.filter { binders[it] == null || shadowApp.boundServiceConnections.isEmpty() }) {
            stopping.remove(controller)
            created.remove(controller)
            controller.destroy()
            println("=== Service stopped: ${controller.get().javaClass.simpleName}")
            runningServices()
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) activities.forEach { it.get().finish() }
            activities.lastOrNull()?.let { if (!it.get().isFinishing && stopped.add(it)) it.pause().stop() }
            startActivity(intent)
        }
        for (controller in activities.toList().reversed()) {
            if (controller.get().isFinishing) {
                val wasTop = controller === activities.last()
                activities.remove(controller)
                if (!controller.get().isDestroyed) (if (stopped.remove(controller)) controller else controller.pause().stop()).destroy()
                println("=== Activity finished: ${controller.get().javaClass.simpleName}")
                if (wasTop) activities.lastOrNull()?.let { stopped.remove(it); it.restart().resume() }
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** ActivityManager lists the services created and not yet destroyed, as the system does. */
    private fun runningServices() {
        val list = created.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it.get().javaClass) } }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(list)
    }

    private fun startActivity(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        println("=== Activity started: ${cls.simpleName}")
        activities.add(Robolectric.buildActivity(cls, intent).setup())
    }

    private fun top(): Activity? = activities.lastOrNull()?.get()

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun printScreen() {
        val activity = top() ?: return
        val roots = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        val texts = roots.flatMap { views(it) }.filterIsInstance<TextView>().filter { it.isShown }.map {
            val error = (it as? EditText)?.error?.let { e -> " [error: $e]" } ?: ""
            "${it.text}$error"
        }.filter { it.isNotBlank() }
        println("=== Screen (${activity.javaClass.simpleName}): ${texts.joinToString(" | ")}")
    }
}
