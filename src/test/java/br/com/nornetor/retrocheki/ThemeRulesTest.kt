/*
 * Checks the app's stored data rules under Robolectric: settings saved with AppSettings load back
 * equal except that recent games are cut to twelve, and a theme survives a JSON round trip while a
 * partial one gets default fields. ThemeStoreManager's install checks refuse ids that climb out of
 * the themes folder, and the active theme comes from an installed JSON, else the built-in catalog,
 * else a fallback.
 */
package br.com.nornetor.retrocheki

import br.com.nornetor.retrocheki.data.AppSettings
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.data.StoreTheme
import br.com.nornetor.retrocheki.data.ThemeStoreManager
import br.com.nornetor.retrocheki.data.ViewMode
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {
    private val app = Fixtures.app

    @Test
    fun settingsRoundTripKeepingTwelveRecents() {
        // Every field is set away from what a default might be, so a field that is lost on save
        // fails the equality check.
        val config = RetroChekiConfig(
            activeThemeId = "neon_tokyo_arcade", themeServerUrl = "https://store.example/x.json",
            viewMode = ViewMode.CAROUSEL, projectorMode = true, dynamicBackdrop = false, fillScreen = false,
            smoothFilter = false, vibrationEnabled = false, hideTouchWithGamepad = false, touchOpacity = 0.3f,
            touchScale = 1.4f, kioskMode = true, favorites = setOf("snes:a", "psx:b"),
            recentGameIds = (1..15).map { "snes:$it" },
        )
        AppSettings.save(app, config)
        // Fifteen recents go in and the first twelve, snes:1 to snes:12, come back; all other
        // fields must be unchanged.
        assertEquals(config.copy(recentGameIds = (1..12).map { "snes:$it" }), AppSettings.load(app))
    }

    @Test
    fun themeJsonRoundTripsAndFillsDefaults() {
        val theme = ThemeStoreManager.builtInCatalog[2].copy(bannerUrl = "https://assets.example/b.jpg")
        assertEquals(theme, StoreTheme.fromJson(JSONObject(theme.toJson().toString())))
        // An unreadable accent colour and missing fields give the defaults asserted below, and the
        // banner URL is built from the id.
        val partial = StoreTheme.fromJson(JSONObject("""{"id":"mini","accent":"not a colour"}"""))
        assertEquals("Tema", partial.name)
        assertEquals("https://assets.example/themes/assets/mini.jpg", partial.bannerUrl)
        assertEquals(androidx.compose.ui.graphics.Color(0xFF38BDF8), partial.accent)
        assertEquals(androidx.compose.ui.graphics.Color(0xFF1C222D), partial.bgTop)
    }

    @Test
    fun themeIdsThatLeaveTheThemesFolderAreRejected() {
        File(app.filesDir, "x.json").writeText("{}")
        // Decoy files in filesDir give the escaping id "../x" something to find.
        File(app.filesDir, "x.jpg").writeBytes(ByteArray(5000))
        assertFalse(ThemeStoreManager.isInstalled(app, "../x"))
        assertNull(ThemeStoreManager.localBannerFile(app, "../x"))
        assertTrue(ThemeStoreManager.isInstalled(app, "batocera_carbon_pro"))
        assertFalse(ThemeStoreManager.isInstalled(app, "ps_xmb_wave"))
    }

    @Test
    fun activeThemePrefersInstalledJsonThenBuiltInThenFirst() {
        assertEquals("PlayStation Wave", ThemeStoreManager.getActiveTheme(app, "ps_xmb_wave").name)
        // An unknown id falls back to batocera_carbon_pro.
        assertEquals("batocera_carbon_pro", ThemeStoreManager.getActiveTheme(app, "nope").id)
        File(ThemeStoreManager.themesDir(app), "ps_xmb_wave.json").writeText("""{"id":"ps_xmb_wave","name":"Wave Local"}""")
        assertEquals("Wave Local", ThemeStoreManager.getActiveTheme(app, "ps_xmb_wave").name)
        // Unparseable local JSON is passed over for the built-in theme.
        File(ThemeStoreManager.themesDir(app), "ps_xmb_wave.json").writeText("broken")
        assertEquals("PlayStation Wave", ThemeStoreManager.getActiveTheme(app, "ps_xmb_wave").name)
    }
}
