/*
 * Persists a RetroChekiConfig in a private SharedPreferences file. load rebuilds the config from
 * stored keys and falls back to a default for each missing one. save writes every field back
 * through one editor and commits with apply, so the write to disk is asynchronous. Both methods
 * use the same key strings, so renaming a key in one without the other makes load silently return
 * that field's default. Recent game ids are stored as a single pipe-joined string rather than a
 * set, which keeps their order.
 */
package br.com.nornetor.retrocheki.data

import android.content.Context

object AppSettings {
    /**
     * Changing this file name points load at an empty file, so every field comes back as its
     * default.
     */
    private const val PREF = "retrocheki_prefs_v3"

    fun load(context: Context): RetroChekiConfig {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Recents parse by splitting on the pipe and dropping blanks, so "a|b" gives [a, b], while
        // a missing or empty value gives [""] and then an empty list.
        return RetroChekiConfig(
            activeThemeId = sp.getString("active_theme_id", "batocera_carbon_pro") ?: "batocera_carbon_pro",
            themeServerUrl = sp.getString("theme_server_url", "https://catalog.example/themes/catalog.json")
                ?: "https://catalog.example/themes/catalog.json",
            viewMode = ViewMode.fromId(sp.getString("view_mode", ViewMode.GRID.id)),
            projectorMode = sp.getBoolean("projector_mode", false),
            dynamicBackdrop = sp.getBoolean("dynamic_backdrop", true),
            fillScreen = sp.getBoolean("fill_screen", true),
            smoothFilter = sp.getBoolean("smooth_filter", true),
            vibrationEnabled = sp.getBoolean("vibration", true),
            hideTouchWithGamepad = sp.getBoolean("hide_touch_gamepad", true),
            touchOpacity = sp.getFloat("touch_opacity", 0.55f),
            touchScale = sp.getFloat("touch_scale", 1.0f),
            kioskMode = sp.getBoolean("kiosk_mode", false),
            favorites = sp.getStringSet("favorites", emptySet())?.toSet() ?: emptySet(),
            recentGameIds = sp.getString("recents", "")
                ?.split("|")
                ?.filter { it.isNotBlank() }
                ?: emptyList()
        )
    }

    /**
     * Only the first 12 recent ids are kept, so a list of 15 is stored as its first 12.
     */
    fun save(context: Context, cfg: RetroChekiConfig) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("active_theme_id", cfg.activeThemeId)
            .putString("theme_server_url", cfg.themeServerUrl)
            .putString("view_mode", cfg.viewMode.id)
            .putBoolean("projector_mode", cfg.projectorMode)
            .putBoolean("dynamic_backdrop", cfg.dynamicBackdrop)
            .putBoolean("fill_screen", cfg.fillScreen)
            .putBoolean("smooth_filter", cfg.smoothFilter)
            .putBoolean("vibration", cfg.vibrationEnabled)
            .putBoolean("hide_touch_gamepad", cfg.hideTouchWithGamepad)
            .putFloat("touch_opacity", cfg.touchOpacity)
            .putFloat("touch_scale", cfg.touchScale)
            .putBoolean("kiosk_mode", cfg.kioskMode)
            .putStringSet("favorites", cfg.favorites)
            .putString("recents", cfg.recentGameIds.take(12).joinToString("|"))
            .apply()
    }
}
