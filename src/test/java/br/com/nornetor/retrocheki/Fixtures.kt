/*
 * Test fixtures: a phone storage with ROMs for the five consoles, all-files access, and the
 * stand-in download server (stubs/server) started in its own process on a folder the test fills.
 */
package br.com.nornetor.retrocheki

import android.app.AppOpsManager
import android.app.Application
import android.hardware.input.InputManager
import android.view.InputDevice
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.util.ReflectionHelpers

object Fixtures {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** ROMs/<console>/... under [storage], which becomes the external storage. */
    fun library(storage: File, withAccess: Boolean = true): File {
        Screen.resetComposeDispatcher()
        val roms = File(storage, "ROMs")
        mapOf(
            "SNES/Chrono Trigger (USA).sfc" to 200,
            "SNES/Super Mario World (USA) (Rev 1).smc" to 200,
            "psx/Crash Bandicoot (USA).cue" to 10,
            "Arcade_FBNeo/kof98.zip" to 10,
            "Arcade_FBNeo/neogeo.zip" to 10,
            "PSP/God of War (USA).iso" to 10,
            "dreamcast/Crazy Taxi (USA).cdi" to 10,
            "Capas/SNES/Chrono Trigger (USA).png" to 2000,
        ).forEach { (path, size) -> File(roms, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) } }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        setFileAccess(withAccess)
        return roms
    }

    /** A physical gamepad plugged in with the given device id. */
    fun plugGamepad(id: Int, name: String = "Pad Pro") {
        val pad = ShadowInputDevice.makeInputDeviceNamed(name)
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD)
        ReflectionHelpers.setField(pad, "mId", id)
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(pad)
    }

    /** What the user sets in the system's all-files-access page. */
    fun setFileAccess(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
    )

    /** Starts stubs/server on port 443 serving [root]/<host>/<path>; stop it with destroy(). */
    fun startServer(root: File): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java, File(System.getProperty("stub.server.dir"), "StubServer.java").path,
            root.path, "443", System.getProperty("stub.keystore"), "retrocheki",
        ).redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.startsWith("stub server") == true) { "stub server did not start: $line" }
        return process
    }
}
