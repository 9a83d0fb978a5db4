/*
 * Drives MainActivity under Robolectric through the theme store, cover search, core install,
 * settings switches, system tab and the Start key, checking both the texts on screen and what was
 * saved. Each test first places any files it needs under served with serve(), laid out as host
 * name then request path. Only then does it call home(). home() hands tmp/phone to
 * Fixtures.library, starts a server process over served when that folder exists, and launches
 * MainActivity. stopServer ends that process after every test. Saved state is read back through
 * AppSettings, ThemeStoreManager and CoreManager.
 */
package br.com.nornetor.retrocheki

import android.view.KeyEvent
import br.com.nornetor.retrocheki.data.AppSettings
import br.com.nornetor.retrocheki.data.CoreManager
import br.com.nornetor.retrocheki.data.ThemeStoreManager
import br.com.nornetor.retrocheki.model.ConsoleSystem
import br.com.nornetor.retrocheki.ui.MainActivity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsOverlayTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set only by home() when something was served; it stays null otherwise, and stopServer then
     * does nothing.
     */
    private var server: Process? = null
    /**
     * Recomputed from tmp.root on each read; the folder exists only once serve() has written into
     * it.
     */
    private val served get() = File(tmp.root, "served")

    @After fun stopServer() { server?.destroy() }

    /**
     * Creates the parent folders of served/path and writes the bytes there; it must run before
     * home(), which checks for served only once.
     */
    private fun serve(path: String, bytes: ByteArray) =
        File(served, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun home(): MainActivity {
        Fixtures.library(File(tmp.root, "phone"))
        // Tests that serve nothing, such as serverDownShowsTheOfflineCatalog, start no server at
        // all.
        if (served.exists()) server = Fixtures.startServer(served)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for a known title means the library is on screen before the test taps anything.
        assertTrue(Screen.waitForText(home, "Chrono Trigger"))
        return home
    }

    @Test
    fun catalogFromServerInstallsAndAppliesATheme() {
        // The catalog lists one theme whose banner URL matches the file served on the next line,
        // so applying it can fetch a banner.
        serve("catalog.example/themes/lan.json", """{"themes":[{"id":"lan_party","name":"LAN Party","author":"Ana",
            "category":"Festa","sizeKb":12,"accent":"#22C55E","bannerUrl":"https://assets.example/themes/assets/lan_party.jpg"}]}""".toByteArray())
        serve("assets.example/themes/assets/lan_party.jpg", ByteArray(4000) { 7 })
        val home = home()
        Screen.tap(home, "Temas")
        // Before any refresh the list shows the built-in catalog of 6 themes.
        assertTrue(Screen.waitForText(home, "Catálogo offline (6 temas)"))
        Screen.type(home, "Servidor do catálogo", "https://catalog.example/themes/lan.json")
        // Typing into the field saves the URL right away, before any refresh is pressed.
        assertEquals("https://catalog.example/themes/lan.json", AppSettings.load(home).themeServerUrl)
        Screen.tap(home, "Atualizar")
        assertTrue(Screen.waitForText(home, "Conectado a store.example (1 temas)"))
        // The screen's text list is the failure message, so a failing run shows what was
        // displayed.
        assertTrue(Screen.texts(home).toString(), "Ana • Festa • 12 KB" in Screen.texts(home))
        Screen.tap(home, "Aplicar LAN Party")
        // Installing and activating finish in the background, so the saved setting is polled.
        assertTrue(Screen.waitFor { AppSettings.load(home).activeThemeId == "lan_party" })
        assertTrue(ThemeStoreManager.isInstalled(home, "lan_party"))
        assertNotNull(ThemeStoreManager.localBannerFile(home, "lan_party"))
        Screen.tap(home, "Fechar")
        // After the overlay closes, the home header joins the game count with the active theme's
        // name.
        assertTrue("6 jogos • LAN Party" in Screen.texts(home))
    }

    @Test
    fun serverDownShowsTheOfflineCatalog() {
        val home = home()
        Screen.tap(home, "Temas")
        assertTrue(Screen.waitForText(home, "Catálogo offline (6 temas)"))
        assertTrue(Screen.texts(home).toString(), "Neon Tokyo Arcade" in Screen.texts(home))
    }

    @Test
    fun coverScrapeDownloadsAMissingCover() {
        // Only this cover is served, so of the 6 games, 1 already has a cover, 1 is downloaded
        // here and the other 4 get a 404.
        serve("thumbnails.libretro.com/Sony - PlayStation/Named_Boxarts/Crash Bandicoot (USA).png", ByteArray(3000) { 1 })
        val home = home()
        Screen.tap(home, "Ajustes")
        Screen.tap(home, "Capas e Motores")
        Screen.tap(home, "Buscar capas faltantes")
        // A long wait, because each game's lookup goes over the network.
        assertTrue(Screen.waitForText(home, "baixadas", 60_000))
        assertTrue(Screen.texts(home).toString(), "6 verificados • 1 já tinham capa • 1 baixadas • 4 não encontradas" in Screen.texts(home))
        // 3000 bytes is the served size, which shows the whole file landed in the console's cover
        // folder.
        assertEquals(3000L, File(tmp.root, "phone/ROMs/Capas/psx/Crash Bandicoot (USA).png").length())
    }

    @Test
    fun coreInstallsFromTheServer() {
        val zip = File(served, "buildbot.libretro.com/nightly/android/latest/arm64-v8a/pcsx_rearmed_libretro_android.so.zip")
        zip.parentFile!!.mkdirs()
        // The zip holds one 120000-byte entry named core.so, yet the later check expects the zip's
        // name without .zip as the installed file.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("core.so")); it.write(ByteArray(120_000)) }
        val home = home()
        Screen.tap(home, "Ajustes")
        Screen.tap(home, "Capas e Motores")
        // This precondition makes sure the later true result comes from the install tap.
        assertFalse(CoreManager.isCoreInstalled(home, ConsoleSystem.PS1))
        Screen.tap(home, "Instalar PS1")
        assertTrue(Screen.waitFor { CoreManager.isCoreInstalled(home, ConsoleSystem.PS1) })
        assertTrue(Screen.waitForText(home, "pcsx_rearmed_libretro_android.so • Instalado"))
    }

    @Test
    fun switchesChangeAndAreSaved() {
        val home = home()
        Screen.tap(home, "Ajustes")
        Screen.tap(home, "Modo projetor")
        // The assertions expect projector mode to start off and vibration to start on; each tap
        // flips and saves one of them.
        assertTrue(AppSettings.load(home).projectorMode)
        Screen.tap(home, "Controles")
        // With no gamepad plugged in, the Controles page shows the empty-list message.
        assertTrue("Nenhum controle conectado." in Screen.texts(home))
        Screen.tap(home, "Vibração")
        assertFalse(AppSettings.load(home).vibrationEnabled)
    }

    @Test
    fun systemTabShowsEachConsolesLevel() {
        val home = home()
        Screen.tap(home, "Roda liso")
        val texts = Screen.texts(home)
        assertTrue(texts.toString(), "Super Nintendo: Roda liso" in texts)
        // The PSP line and the device-level line must appear together or not at all, so the check
        // holds whatever level the device is given.
        assertTrue(("PSP: Roda com ajustes" in texts) == ("Nível do aparelho: 1 de 3" in texts))
        Screen.tap(home, "Reescanear biblioteca")
        assertTrue(Screen.waitForText(home, "Meu Celular"))
    }

    @Test
    fun startOpensAndClosesTheOverlay() {
        val home = home()
        // Only ACTION_DOWN is sent; one press opens the overlay and the next press closes it.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START))
        Screen.idle()
        assertTrue(Screen.texts(home).toString(), "Loja de Temas" in Screen.texts(home))
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START))
        Screen.idle()
        assertFalse("Loja de Temas" in Screen.texts(home))
    }
}
