/*
 * The host side of `stubs/start`: runs MainActivity under Robolectric with the given folder as
 * the phone's external storage and reads one action a line from standard input (tap, type, key,
 * grant, plug, unplug, restart, wait, shot). After each action it prints what the current screen
 * shows, the intents sent to other apps and the toasts. Activities of this app that the screen
 * starts become the current screen; when one finishes, the screen before it is current again.
 */
package br.com.nornetor.retrocheki

import android.app.Activity
import android.app.Instrumentation
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.nornetor.retrocheki.ui.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartHost {
    /**
     * Holds the controllers of this app's activities, and the last one is on screen. run pushes
     * MainActivity before any action, so it is never empty while actions run.
     */
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    /**
     * Reads the last controller on every access, so it follows each push and pop.
     */
    private val current get() = stack.last().get()
    /**
     * How many toasts have already been reported; ShadowToast's running count is compared against
     * it.
     */
    private var toastsSeen = 0
    /**
     * Maps each name given to plug to its device id so unplug can find it; plugging the same name
     * twice keeps only the newer id.
     */
    private val gamepadIds = mutableMapOf<String, Int>()
    /**
     * The first plug gets id 100, the next 101, and so on.
     */
    private var nextDeviceId = 100

    @Test
    fun run() {
        // The start.storage property must be given; File(null) throws a NullPointerException.
        val storage = File(System.getProperty("start.storage")).absoluteFile
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        // File access starts denied; the grant action turns it on.
        Fixtures.setFileAccess(false)
        // The system's all-files-access page is there; RetroArch is not installed.
        val settingsPage = ComponentName("com.android.settings", "com.android.settings.AllFilesAccessActivity")
        shadowOf(Fixtures.app.packageManager).apply {
            addActivityIfNotPresent(settingsPage)
            addIntentFilterForActivity(settingsPage, IntentFilter(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        }
        // Every intent the app sends to another app is printed; one that no installed app takes
        // fails as it does on a phone.
        InstrumentationRegistry.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                // Returning null lets the start go ahead; intents for this app's own activities
                // are not printed here but picked up by followActivities.
                if (intent.component?.packageName == Fixtures.app.packageName) return null
                printIntent(intent)
                // Only activities registered with the shadow package manager resolve, the settings
                // page above among them; any other outside intent throws as on a phone.
                if (Fixtures.app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    throw ActivityNotFoundException("No Activity found to handle $intent")
                }
                return null
            }
        })
        stack.addLast(Robolectric.buildActivity(MainActivity::class.java).setup())
        // Two seconds lets startup work finish before the first report.
        settle(2000)
        println("\n=== start")
        report()
        // readLine returns null at the end of input, which ends the sequence; blank lines are
        // skipped and produce no report.
        for (line in generateSequence(::readLine)) {
            val action = line.trim()
            if (action.isEmpty()) continue
            println("=== $action")
            try {
                // A failing action is printed, the loop goes on, and the screen is still reported.
                act(action)
            } catch (e: Exception) {
                println("error: ${e.message}")
            }
            report()
        }
        while (stack.isNotEmpty()) stack.removeLast().pause().stop().destroy()
    }

    private fun act(action: String) {
        // Splits at the first space: "key BUTTON_START" gives verb key and rest BUTTON_START, and
        // a one-word action gets an empty rest.
        val (verb, rest) = action.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "tap" -> tap(rest)
            "type" -> Screen.type(current, rest.substringBeforeLast(' '), rest.substringAfterLast(' '))
            "key" -> {
                // Names are given without the prefix, e.g. BUTTON_A becomes KEYCODE_BUTTON_A;
                // unknown names map to KEYCODE_UNKNOWN and are rejected.
                val code = KeyEvent.keyCodeFromString("KEYCODE_$rest")
                require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $rest" }
                current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "grant" -> {
                Fixtures.setFileAccess(true)
                // Pausing and resuming the top activity makes it pass through onResume again, now
                // with access granted.
                stack.last().pause().resume()
            }
            // Android tells the registered InputDeviceListeners; Robolectric does not, so the host
            // tells the activities that listen.
            "plug" -> {
                val id = nextDeviceId++
                Fixtures.plugGamepad(id, rest)
                gamepadIds[rest] = id
                deviceListeners().forEach { it.onInputDeviceAdded(id) }
            }
            "unplug" -> {
                // An unknown name raises IllegalStateException, which run prints as an error.
                val id = gamepadIds.remove(rest) ?: error("no gamepad named $rest is plugged in")
                shadowOf(Fixtures.app.getSystemService(InputManager::class.java)).removeInputDevice(id)
                deviceListeners().forEach { it.onInputDeviceRemoved(id) }
            }
            "restart" -> {
                // Every activity is torn down and only MainActivity is rebuilt; files under
                // storage are left as they are.
                while (stack.isNotEmpty()) stack.removeLast().pause().stop().destroy()
                stack.addLast(Robolectric.buildActivity(MainActivity::class.java).setup())
            }
            "wait" -> {
                // Seconds may be fractional: "wait 1.5" settles for 1500 ms. The early return
                // skips the usual 700 ms settle.
                settle((rest.toDouble() * 1000).toLong())
                return
            }
            "shot" -> shot(File(rest))
            else -> println("error: unknown action $verb")
        }
        settle(700)
    }

    /**
     * Only activities on the stack that implement the listener interface are told.
     */
    private fun deviceListeners() = stack.mapNotNull { it.get() as? InputManager.InputDeviceListener }

    /** A tap on the clickable element showing TEXT, or else a touch at the centre of what shows it. */
    private fun tap(text: String) {
        try {
            Screen.tap(current, text)
        } catch (e: IllegalStateException) {
            // Falls back to the first node whose words contain the text; if there is none, the
            // original exception is rethrown.
            val node = Screen.nodes(current).firstOrNull { text in Screen.words(it) } ?: throw e
            val centre = node.boundsInWindow.center
            val time = SystemClock.uptimeMillis()
            for (motion in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // Down and up share one event time and are sent to the decor view at the node's
                // centre in window coordinates.
                current.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, motion, centre.x, centre.y, 0))
                Screen.idle()
            }
        }
    }

    /** Time passes: background work runs while the main looper idles; started and finished activities are followed. */
    private fun settle(millis: Long) {
        // Uses the wall clock, and the do-while makes at least one pass even for 0 ms.
        val end = System.currentTimeMillis() + millis
        do {
            Screen.idle()
            followActivities()
            // The short sleep lets background threads make progress between idles.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun followActivities() {
        // Takes at most one started intent per pass; further ones wait for later passes.
        val started: Intent? = shadowOf(current).nextStartedActivity
        if (started != null) {
            val target = started.component
            // Intents for other apps were already printed by the monitor and open nothing here.
            if (target?.packageName == Fixtures.app.packageName) {
                stack.last().pause()
                @Suppress("UNCHECKED_CAST")
                val activity = Class.forName(target.className) as Class<Activity>
                // The started intent is passed on so the new activity sees its extras.
                stack.addLast(Robolectric.buildActivity(activity, started).setup())
            }
        }
        // The bottom activity is never popped, even while finishing, so current always has an
        // activity.
        if (stack.size > 1 && current.isFinishing) {
            stack.removeLast().pause().stop().destroy()
            stack.last().resume()
        }
        val toasts = ShadowToast.shownToastCount()
        // When several toasts appear within one pass, only the latest text is printed.
        if (toasts > toastsSeen) {
            toastsSeen = toasts
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun printIntent(intent: Intent) {
        // Keys are sorted; Bundle.getString gives null for non-String values, which prints as
        // null.
        val extras = intent.extras?.let { b -> b.keySet().sorted().joinToString(", ") { "$it=${b.getString(it)}" } }.orEmpty()
        println("intent: action=${intent.action} component=${intent.component?.flattenToShortString()} data=${intent.dataString} extras={$extras}")
    }

    private fun report() {
        println("--- screen: ${current.javaClass.simpleName}")
        for (node in Screen.nodes(current)) {
            Screen.words(node).forEach(::println)
            // Toggleable nodes also print their state, such as (On).
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println("($it)") }
        }
        System.out.flush()
    }

    private fun shot(file: File) {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("shot: cannot take a picture here: Robolectric's native graphics runtime does not load on this machine")
            return
        }
        val view = current.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        file.absoluteFile.parentFile?.mkdirs()
        file.writeBytes(png.toByteArray())
        println("shot: ${file.path}")
    }
}
