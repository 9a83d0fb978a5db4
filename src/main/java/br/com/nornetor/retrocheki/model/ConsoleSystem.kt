/*
 * Lists the supported consoles, each tying together ROM and cover folder names, a libretro
 * thumbnail folder, the core library file, accepted file extensions and card colors.
 * extractZipForCore is set only for SNES, and hardwareRender is set only for PSP and Dreamcast.
 * fromId turns a stored id back into an entry.
 */
package br.com.nornetor.retrocheki.model

import androidx.compose.ui.graphics.Color

/**
 * Extensions are written in lowercase with no leading dot. The id is what gets matched in fromId,
 * while the other names are used for display and folder lookup.
 */
enum class ConsoleSystem(
    val id: String,
    val displayName: String,
    val shortName: String,
    val romDirName: String,
    val coverDirName: String,
    val libretroThumbDir: String,
    val coreFileName: String,
    val extensions: Set<String>,
    val accentColor: Color,
    val cardGradientStart: Color,
    val cardGradientEnd: Color,
    val extractZipForCore: Boolean = false,
    /** Core com renderização por hardware (GLES). */
    val hardwareRender: Boolean = false
) {
    SNES(
        id = "snes",
        displayName = "Super Nintendo",
        shortName = "SNES",
        romDirName = "SNES",
        coverDirName = "SNES",
        libretroThumbDir = "Nintendo - Super Nintendo Entertainment System",
        coreFileName = "snes9x_libretro_android.so",
        extensions = setOf("zip", "sfc", "smc"),
        accentColor = Color(0xFF9B6BFF),
        cardGradientStart = Color(0xFF2B1B54),
        cardGradientEnd = Color(0xFF14182B),
        extractZipForCore = true
    ),
    /**
     * The id here is "psx", unlike shortName. The extension "chd" is also listed for PSP and
     * Dreamcast, so an extension alone cannot pick the system.
     */
    PS1(
        id = "psx",
        displayName = "PlayStation 1",
        shortName = "PS1",
        romDirName = "psx",
        coverDirName = "psx",
        libretroThumbDir = "Sony - PlayStation",
        coreFileName = "pcsx_rearmed_libretro_android.so",
        extensions = setOf("chd", "pbp", "cue", "bin"),
        accentColor = Color(0xFF3DA9FC),
        cardGradientStart = Color(0xFF123052),
        cardGradientEnd = Color(0xFF101828)
    ),
    /**
     * This entry and SNES both take "zip", but only SNES asks for the archive to be extracted
     * before the core loads it.
     */
    NEOGEO(
        id = "neogeo",
        displayName = "Fliperama",
        shortName = "Fliperama",
        romDirName = "Arcade_FBNeo",
        coverDirName = "Arcade_FBNeo",
        libretroThumbDir = "FBNeo - Arcade Games",
        coreFileName = "fbneo_libretro_android.so",
        extensions = setOf("zip"),
        accentColor = Color(0xFFFFB703),
        cardGradientStart = Color(0xFF4A2E07),
        cardGradientEnd = Color(0xFF1B1510)
    ),
    PSP(
        id = "psp",
        displayName = "PSP",
        shortName = "PSP",
        romDirName = "PSP",
        coverDirName = "PSP",
        libretroThumbDir = "Sony - PlayStation Portable",
        coreFileName = "ppsspp_libretro_android.so",
        extensions = setOf("cso", "iso", "chd"),
        accentColor = Color(0xFF06D6A0),
        cardGradientStart = Color(0xFF0A3D34),
        cardGradientEnd = Color(0xFF0E1B1E),
        hardwareRender = true
    ),
    DREAMCAST(
        id = "dreamcast",
        displayName = "Dreamcast",
        shortName = "Dreamcast",
        romDirName = "dreamcast",
        coverDirName = "dreamcast",
        libretroThumbDir = "Sega - Dreamcast",
        coreFileName = "flycast_libretro_android.so",
        extensions = setOf("chd", "cdi", "gdi"),
        accentColor = Color(0xFFFF6B35),
        cardGradientStart = Color(0xFF4F2010),
        cardGradientEnd = Color(0xFF1C1312),
        hardwareRender = true
    );

    companion object {
        /**
         * An unknown or empty id never fails and falls back to SNES, so "gba" resolves to SNES.
         */
        fun fromId(id: String): ConsoleSystem =
            entries.find { it.id == id } ?: SNES
    }
}
