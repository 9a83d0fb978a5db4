/*
 * Drives MainActivity over the library built by Fixtures.library and checks the header line,
 * console chips, file-access prompt, view modes, favorites, launch intents and saved settings.
 * start builds the library right under the temporary root and, when access is granted, waits until
 * a known title appears. The tests then tap by visible words and call AppSettings.load to see what
 * was saved. Launches are checked through the intents Robolectric records, without running the
 * target activities.
 */
package br.com.nornetor.retrocheki

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import br.com.nornetor.retrocheki.data.AppSettings
import br.com.nornetor.retrocheki.data.ViewMode
import br.com.nornetor.retrocheki.ui.GameActivity
import br.com.nornetor.retrocheki.ui.MainActivity
import java.io.File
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun start(withAccess: Boolean = true): ActivityController<MainActivity> {
        // Here the temporary root itself becomes external storage, so ROM paths are
        // tmp.root/ROMs/... .
        Fixtures.library(tmp.root, withAccess)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Without access no games load, so waiting for a title would only time out.
        if (withAccess) assertTrue(Screen.waitForText(controller.get(), "Chrono Trigger"))
        return controller
    }

    @Test
    fun homeShowsHeaderCountsAndTitles() {
        val home = start().get()
        val texts = Screen.texts(home)
        // The count is six: eight files are written, but the cover png is not a game and
        // neogeo.zip is not counted, which matches the chips below. With no pad connected, the
        // header's second part is the text checked here.
        assertTrue(texts.toString(), "6 jogos • Batocera Carbon Pro" in texts)
        assertTrue("Roda liso" in texts)
        for (chip in listOf("SNES 2", "PS1 1", "Fliperama 1", "PSP 1", "Dreamcast 1")) assertTrue(chip, chip in texts)
        assertTrue("Super Mario World" in texts)
        // Tapping a chip filters the list to that console, and the arcade set kof98 is shown by
        // its full title.
        Screen.tap(home, "Fliperama 1")
        assertTrue(Screen.texts(home).toString(), "The King of Fighters '98" in Screen.texts(home))
    }

    @Test
    fun withoutAccessTheButtonOpensTheSystemPageAndAccessLoadsTheLibrary() {
        val controller = start(withAccess = false)
        val home = controller.get()
        // No title will appear, so a fixed idle gives the first scan time to finish before the
        // prompt is checked.
        Screen.idle(500)
        assertTrue("Libere o acesso à pasta ROMs para carregar os jogos." in Screen.texts(home))
        Screen.tap(home, "Liberar acesso aos jogos")
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        // The data URI names this app's package, so the system page opens on the app's own entry.
        assertEquals("package:br.com.nornetor.retrocheki", intent.dataString)
        Fixtures.setFileAccess(true)
        // Access is checked again on resume, so pause and resume load the library now that access
        // is granted.
        controller.pause().resume()
        assertTrue(Screen.waitForText(home, "Chrono Trigger"))
    }

    @Test
    fun viewChipAndSelectCycleTheViewsAndSaveThem() {
        val home = start().get()
        // "Grade" is the chip that shows the current view. One tap moves from grid to detailed and
        // saves the change at once.
        Screen.tap(home, "Grade")
        assertEquals(ViewMode.DETAILED, AppSettings.load(home).viewMode)
        // Detailed: the first row starts selected; a tap on another row selects it, a second launches it.
        Screen.tap(home, "Super Mario World")
        // In detailed view the first tap on an unselected row only selects it, so no intent is
        // recorded.
        assertEquals(null, shadowOf(home).nextStartedActivity)
        assertTrue("Abrir jogo" in Screen.texts(home))
        Screen.tap(home, "Super Mario World")
        assertEquals("Super Mario World", shadowOf(home).nextStartedActivity.getStringExtra("game_title"))
        // The Select key also cycles the views, detailed to carousel and then back to grid, and
        // each step is saved.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT))
        Screen.idle()
        assertTrue("Carrossel" in Screen.texts(home))
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT))
        Screen.idle()
        assertEquals(ViewMode.GRID, AppSettings.load(home).viewMode)
    }

    @Test
    fun starFiltersFavoritesAndSavesThem() {
        val home = start().get()
        // The favorites chip is absent while no game is a favorite.
        assertFalse("★ Favoritos" in Screen.texts(home))
        // The first "Favorito" control belongs to Chrono Trigger. Favorites are saved as system
        // id, a colon, and the ROM file name without extension.
        Screen.tap(home, "Favorito")
        assertEquals(setOf("snes:Chrono Trigger (USA)"), AppSettings.load(home).favorites)
        Screen.tap(home, "★ Favoritos")
        val texts = Screen.texts(home)
        assertTrue("Chrono Trigger" in texts)
        assertFalse("Super Mario World" in texts)
    }

    @Test
    fun snesStartsGameActivityAndPspStartsRetroArch() {
        val home = start().get()
        Screen.tap(home, "Super Mario World")
        val game = shadowOf(home).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        // rom_path holds the full file path and system_id the lowercase console id.
        assertEquals(File(tmp.root, "ROMs/SNES/Super Mario World (USA) (Rev 1).smc").path, game.getStringExtra("rom_path"))
        assertEquals("snes", game.getStringExtra("system_id"))
        // PSP does not run in the app. Its intent targets the RetroArch package, with the ROM path
        // under "ROM" and a path ending in the PSP core under "LIBRETRO".
        Screen.tap(home, "PSP 1")
        Screen.tap(home, "God of War")
        val retroArch: Intent = shadowOf(home).nextStartedActivity
        assertEquals("com.retroarch.aarch64", retroArch.component!!.packageName)
        assertEquals(File(tmp.root, "ROMs/PSP/God of War (USA).iso").path, retroArch.getStringExtra("ROM"))
        assertTrue(retroArch.getStringExtra("LIBRETRO")!!.endsWith("ppsspp_libretro_android.so"))
        // Without RetroArch installed the start fails and the app says so.
        shadowOf(Fixtures.app).checkActivities(true)
        Screen.tap(home, "God of War")
        assertEquals("Motor 3D para PSP não encontrado.", ShadowToast.getTextOfLatestToast())
        // Recent games are listed newest first and hold each game once, even though God of War was
        // tapped twice and its last start failed.
        assertEquals(listOf("psp:God of War (USA)", "snes:Super Mario World (USA) (Rev 1)"), AppSettings.load(home).recentGameIds)
    }

    @Test
    fun pluggedGamepadShowsInTheHeader() {
        val controller = start()
        val home = controller.get()
        Fixtures.plugGamepad(7)
        // Robolectric does not call the input-device listener on its own, so the test calls it
        // after registering pad 7.
        home.onInputDeviceAdded(7)
        Screen.idle()
        assertTrue(Screen.texts(home).toString(), "6 jogos • Controle pronto" in Screen.texts(home))
        shadowOf(home.getSystemService(android.hardware.input.InputManager::class.java)).removeInputDevice(7)
        // The device is removed from InputManager before the callback, so the activity finds no
        // pad when it checks again.
        home.onInputDeviceRemoved(7)
        Screen.idle()
        assertTrue("6 jogos • Batocera Carbon Pro" in Screen.texts(home))
    }

    @Test
    fun settingsSurviveARestart() {
        val first = start()
        val home = first.get()
        Screen.tap(home, "Favorito")
        Screen.tap(home, "Grade")
        Screen.tap(home, "Chrono Trigger")
        // The first activity is destroyed and a new one is built, so favorites, view mode and
        // recent games can only come back from saved settings.
        first.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Screen.waitForText(again, "★ Favoritos"))
        // "Detalhado" is the view chip after the single tap from grid.
        assertTrue("Detalhado" in Screen.texts(again))
        assertEquals(listOf("snes:Chrono Trigger (USA)"), AppSettings.load(again).recentGameIds)
    }
}
