/*
 * Drives GameActivity under Robolectric for a SNES game picked on the home screen. launchIntent
 * builds the ROM library, starts MainActivity, taps a title and captures the intent it fires; play
 * then optionally writes a core file and starts GameActivity with that intent. The tests cover
 * core loading, core download from the server started by Fixtures.startServer, failure messages,
 * save states, the aspect setting and exit, and they read results only through the words Screen
 * finds on screen. The home controller stays in a field so a test can return to the home after the
 * game screen.
 */
package br.com.nornetor.retrocheki

import android.content.Intent
import android.view.KeyEvent
import br.com.nornetor.retrocheki.data.AppSettings
import br.com.nornetor.retrocheki.ui.GameActivity
import br.com.nornetor.retrocheki.ui.MainActivity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so the path under filesDir is resolved on each use. play writes 200,000 zero bytes
     * here, and the download test checks the length that was installed.
     */
    private val coreFile get() = File(Fixtures.app.filesDir, "cores/snes9x_libretro_android.so")
    /**
     * Only launchIntent sets this, so a test that reads it must first call launchIntent or play.
     */
    private lateinit var home: ActivityController<MainActivity>

    /** The intent MainActivity sends for a SNES game. */
    private fun launchIntent(): Intent {
        // Fixtures.library also resets the Compose dispatcher and grants all-files access, so it
        // has to run before MainActivity is built.
        Fixtures.library(File(tmp.root, "phone"))
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits for the scan to finish, because Screen.tap throws when no clickable node shows the
        // title yet.
        assertTrue(Screen.waitForText(home.get(), "Super Mario World"))
        Screen.tap(home.get(), "Super Mario World")
        // nextStartedActivity takes the recorded intent, and Robolectric does not start that
        // activity, so the caller builds GameActivity from the intent itself.
        return shadowOf(home.get()).nextStartedActivity
    }

    private fun play(installCore: Boolean = true): GameActivity {
        val intent = launchIntent()
        // With installCore false the core path stays empty and GameActivity has to fetch the core,
        // which is why the tests that pass false start the server first.
        if (installCore) coreFile.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(200_000)) }
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
    }

    private fun openMenu(game: GameActivity) {
        // Only ACTION_DOWN is sent. While the game runs, Back opens the in-game menu instead of
        // leaving, and the menu taps that follow depend on this.
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        Screen.idle()
    }

    @Test
    fun installedCoreLoadsAndFramesRun() {
        val game = play()
        // The touch control "Select" showing is the sign that the core loaded and the controls are
        // drawn.
        assertTrue(Screen.waitForText(game, "Select"))
        // The real-time pause lets frames run before the save, and the first line of the state is
        // then expected to parse as a Long above zero.
        Thread.sleep(300)
        openMenu(game)
        Screen.tap(game, "Salvar jogo")
        assertTrue("Jogo salvo." in Screen.texts(game))
        // The save is named <system id>_<ROM file name without extension>.state under
        // filesDir/saves. Its second line ends with the ROM file name.
        val state = File(game.filesDir, "saves/snes_Super Mario World (USA) (Rev 1).state").readLines()
        assertTrue(state[0].toLong() > 0)
        assertTrue(state[1].endsWith("Super Mario World (USA) (Rev 1).smc"))
    }

    @Test
    fun touchControlsHideWhileAGamepadIsConnected() {
        val intent = launchIntent()
        coreFile.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(200_000)) }
        // The pad is plugged before setup, so the activity sees a gamepad from its first layout.
        Fixtures.plugGamepad(3)
        val game = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        // The title shows until the game has loaded.
        assertTrue(Screen.waitFor { "Super Mario World" !in Screen.texts(game) })
        assertTrue("Menu" in Screen.texts(game))
        assertFalse("Select" in Screen.texts(game))
    }

    @Test
    fun missingCoreIsDownloadedFromTheServerAndInstalled() {
        // The folder follows the [root]/<host>/<path> layout that startServer serves, so this zip
        // answers the request for this host and path.
        val served = File(tmp.root, "served/buildbot.libretro.com/nightly/android/latest/arm64-v8a")
        served.mkdirs()
        ZipOutputStream(File(served, "snes9x_libretro_android.so.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("snes9x_libretro_android.so"))
            // The entry holds 150,000 bytes, not the 200,000 that play writes, so the final length
            // check proves that this entry was unpacked into coreFile.
            zip.write(ByteArray(150_000) { it.toByte() })
        }
        val server = Fixtures.startServer(File(tmp.root, "served"))
        try {
            val game = play(installCore = false)
            assertTrue(Screen.waitForText(game, "Select"))
            assertEquals(150_000L, coreFile.length())
        } finally {
            // Destroying the process in finally frees port 443 for later tests even when an
            // assertion fails.
            server.destroy()
        }
    }

    @Test
    fun failedCoreDownloadShowsTheError() {
        // The served folder is empty, so every request misses and the message must carry the 404
        // status.
        val server = Fixtures.startServer(tmp.newFolder("served"))
        try {
            val game = play(installCore = false)
            assertTrue(Screen.waitForText(game, "Falha ao instalar o núcleo SNES: HTTP 404"))
            assertFalse("Select" in Screen.texts(game))
        } finally {
            server.destroy()
        }
    }

    @Test
    fun zipCutOffMidwaySaysTheGameCannotLoad() {
        val intent = launchIntent()
        coreFile.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(200_000)) }
        val zip = File(tmp.root, "Donkey Kong Country (USA).zip")
        // Random(1) is seeded, so the zip is the same on every run. Cutting the file to half its
        // bytes drops the end of the zip, where the format keeps its central directory.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("rom.sfc")); it.write(Random(1).nextBytes(4000)) }
        zip.writeBytes(zip.readBytes().let { it.copyOf(it.size / 2) })
        // putExtra replaces the rom_path from the home intent, so the rest of the launch, such as
        // system and title, stays the SNES one.
        val game = Robolectric.buildActivity(GameActivity::class.java, intent.putExtra("rom_path", zip.path)).setup().get()
        assertTrue(Screen.waitForText(game, "Não foi possível carregar o jogo."))
    }

    @Test
    fun savedStateLoadsBackAndLoadWithoutStateSaysSo() {
        val game = play()
        assertTrue(Screen.waitForText(game, "Select"))
        openMenu(game)
        // A load before any save must report that there is no saved game. After a save, the same
        // load succeeds.
        Screen.tap(game, "Carregar jogo salvo")
        assertTrue("Nenhum jogo salvo para carregar." in Screen.texts(game))
        Screen.tap(game, "Salvar jogo")
        Screen.tap(game, "Carregar jogo salvo")
        // The texts on screen serve as the failure message.
        assertTrue(Screen.texts(game).toString(), "Jogo carregado." in Screen.texts(game))
    }

    @Test
    fun aspectRowFlipsAndSavesFillScreen() {
        val game = play()
        assertTrue(Screen.waitForText(game, "Select"))
        openMenu(game)
        // The row's label shows the current mode. One tap switches from full (16:9) to original
        // (4:3) and writes the setting at once.
        Screen.tap(game, "Tela: Cheia (16:9)")
        assertTrue("Tela: Original (4:3)" in Screen.texts(game))
        assertFalse(game.fillScreen)
        assertFalse(AppSettings.load(game).fillScreen)
        // Back on the home, launching another game keeps what the game screen saved.
        home.pause().resume()
        Screen.tap(home.get(), "Chrono Trigger")
        assertFalse(AppSettings.load(game).fillScreen)
    }

    @Test
    fun exitFinishesTheActivity() {
        val game = play()
        assertTrue(Screen.waitForText(game, "Select"))
        // Here the menu opens through the on-screen "Menu" button instead of Back.
        Screen.tap(game, "Menu")
        Screen.tap(game, "Sair para a lista")
        assertTrue(game.isFinishing)
    }
}
