/*
 * Manages the theme store: a hardcoded built-in catalog, an optional remote JSON catalog, and
 * per-theme files in the app's private themes directory. A catalog fetch returns the remote list
 * when it parses to at least one theme, and the built-in list otherwise. Installing writes the
 * banner image and then the theme JSON. Both files are named by theme id and resolved through
 * themeFile so they stay inside the themes directory. isInstalled and getActiveTheme read those
 * files back, preferring installed JSON over built-in entries.
 */
package br.com.nornetor.retrocheki.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ThemeStoreManager {
    const val DEFAULT_CATALOG_URL = "https://store.example/themes/catalog.json"

    /**
     * Serves as the offline catalog and as the fallback for getActiveTheme; its first entry is the
     * last-resort theme, so reordering the list changes what unknown ids resolve to.
     */
    val builtInCatalog = listOf(
        StoreTheme(
            id = "batocera_carbon_pro",
            name = "Batocera Carbon Pro",
            author = "Studio Exemplo",
            description = "Artes clássicas de luta e corrida com grafite metálico estilo Batocera.",
            category = "Clássico",
            sizeKb = 31,
            bgTopHex = "#141C2A", bgBottomHex = "#0B0E14", surfaceHex = "#1B2230", cardBorderHex = "#2E3A50",
            accentHex = "#38BDF8", useConsoleAccent = true, backdropOpacity = 0.34f,
            bannerUrl = "https://store.example/themes/assets/batocera_carbon_pro.jpg",
        ),
        StoreTheme(
            id = "cinema_projetor_oled",
            name = "Cinema Projetor OLED",
            author = "Studio Exemplo",
            description = "Resident Evil, Dino Crisis e Silent Hill em preto puro para projetor.",
            category = "Projetor", sizeKb = 26,
            bgTopHex = "#08080C", bgBottomHex = "#000000", surfaceHex = "#111218", cardBorderHex = "#2A2C38",
            accentHex = "#F59E0B", useConsoleAccent = false, backdropOpacity = 0.28f,
            bannerUrl = "https://store.example/themes/assets/cinema_projetor_oled.jpg",
        ),
        StoreTheme(
            id = "neon_tokyo_arcade",
            name = "Neon Tokyo Arcade",
            author = "Studio Exemplo",
            description = "KOF '98, KOF 2002 e Street Fighter III em visual fliperama neon.",
            category = "Fliperama", sizeKb = 29,
            bgTopHex = "#220C3A", bgBottomHex = "#070814", surfaceHex = "#181330", cardBorderHex = "#4C2E7A",
            accentHex = "#EC4899", useConsoleAccent = true, backdropOpacity = 0.36f,
            bannerUrl = "https://store.example/themes/assets/neon_tokyo_arcade.jpg",
        ),
        StoreTheme(
            id = "ps_xmb_wave",
            name = "PlayStation Wave",
            author = "Studio Exemplo",
            description = "Crash, Tekken 6 e Castlevania em azul profundo metálico estilo console.",
            category = "Console", sizeKb = 29,
            bgTopHex = "#0B2042", bgBottomHex = "#050D1A", surfaceHex = "#11284A", cardBorderHex = "#244D80",
            accentHex = "#60A5FA", useConsoleAccent = false, backdropOpacity = 0.34f,
            bannerUrl = "https://store.example/themes/assets/ps_xmb_wave.jpg",
        ),
        StoreTheme(
            id = "super_retro_90s",
            name = "Super Retrô 90s",
            author = "Studio Exemplo",
            description = "Super Mario World, Donkey Kong e Chrono Trigger em tons retrô.",
            category = "Retrô", sizeKb = 33,
            bgTopHex = "#241A16", bgBottomHex = "#100C0B", surfaceHex = "#28201D", cardBorderHex = "#4A3C35",
            accentHex = "#E76F51", useConsoleAccent = false, backdropOpacity = 0.32f,
            bannerUrl = "https://store.example/themes/assets/super_retro_90s.jpg",
        ),
        StoreTheme(
            id = "esmeralda_snk",
            name = "Esmeralda Street",
            author = "Studio Exemplo",
            description = "Metal Slug X, Samurai Shodown e Garou em gabinete verde SNK.",
            category = "Fliperama", sizeKb = 31,
            bgTopHex = "#0A2A22", bgBottomHex = "#051210", surfaceHex = "#0E3028", cardBorderHex = "#1E5648",
            accentHex = "#10B981", useConsoleAccent = true, backdropOpacity = 0.34f,
            bannerUrl = "https://store.example/themes/assets/esmeralda_snk.jpg",
        ),
    )

    /**
     * Creates the directory on every call so later writes never fail for a missing parent; mkdirs
     * just returns false when it already exists.
     */
    internal fun themesDir(context: Context): File = File(context.filesDir, "themes").apply { mkdirs() }

    private fun themeFile(context: Context, themeId: String, extension: String): File? {
        val base = themesDir(context).canonicalFile
        // Both paths are canonicalized so an id containing separators or '..' is resolved before
        // the check, e.g. id '../x' becomes filesDir/x.json.
        val file = File(base, "$themeId.$extension").canonicalFile
        // Requiring the base path plus a separator as prefix rejects files outside the directory,
        // including sibling directories whose names merely start with 'themes'; rejected ids yield
        // null.
        return file.takeIf { it.path.startsWith(base.path + File.separator) }
    }

    fun localBannerFile(context: Context, themeId: String): File? {
        val file = themeFile(context, themeId, "jpg") ?: return null
        // Banners of 1000 bytes or less are treated as missing
        return file.takeIf { it.exists() && it.length() > 1000 }
    }

    fun isInstalled(context: Context, themeId: String): Boolean {
        // The default theme always counts as installed
        if (themeId == "batocera_carbon_pro") return true
        // Any other id counts as installed only after downloadAndInstall has written its JSON; an
        // id rejected by themeFile is never installed.
        return themeFile(context, themeId, "json")?.exists() == true
    }

    /**
     * Resolves the theme to apply: installed JSON first, then the built-in entry with the same id,
     * then the first built-in theme, so a theme is always returned.
     */
    fun getActiveTheme(context: Context, activeId: String): StoreTheme {
        val installedFile = themeFile(context, activeId, "json")
        if (installedFile != null && installedFile.exists()) {
            try {
                // A malformed file or missing field throws here; the exception is ignored and the
                // built-in lookup below is used instead.
                return StoreTheme.fromJson(JSONObject(installedFile.readText()))
            } catch (e: Exception) {}
        }
        return builtInCatalog.find { it.id == activeId } ?: builtInCatalog.first()
    }

    /**
     * Always returns a result: an exception, a non-2xx status or a catalog with zero themes yields
     * the built-in list with fromRemoteServer set to false.
     */
    suspend fun fetchCatalog(serverUrl: String = DEFAULT_CATALOG_URL): CatalogResult = withContext(Dispatchers.IO) {
        try {
            val connection = URL(serverUrl).openConnection() as HttpURLConnection
            // A connect or read exceeding 4500 ms throws and leads to the offline result.
            connection.connectTimeout = 4500
            connection.readTimeout = 4500
            connection.instanceFollowRedirects = true
            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                val raw = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(raw)
                val arr = json.getJSONArray("themes")
                val list = mutableListOf<StoreTheme>()
                for (i in 0 until arr.length()) {
                    // One malformed entry throws out of the loop, so the whole remote catalog is
                    // discarded rather than partly shown.
                    list.add(StoreTheme.fromJson(arr.getJSONObject(i)))
                }
                if (list.isNotEmpty()) {
                    return@withContext CatalogResult(
                        themes = list,
                        fromRemoteServer = true,
                        sourceLabel = "Conectado a store.example (${list.size} temas)",
                    )
                }
            }
            connection.disconnect()
        } catch (e: Exception) {}
        
        CatalogResult(
            themes = builtInCatalog,
            fromRemoteServer = false,
            sourceLabel = "Catálogo offline (${builtInCatalog.size} temas)",
        )
    }

    /**
     * The banner step is best effort: its errors and non-2xx responses are ignored, so the
     * returned Result reflects only the JSON write.
     */
    suspend fun downloadAndInstall(context: Context, theme: StoreTheme): Result<File> = withContext(Dispatchers.IO) {
        // 1. Download image if https
        if (theme.bannerUrl.startsWith("https://")) {
            try {
                val bannerFile = themeFile(context, theme.id, "jpg")
                    ?: throw IllegalArgumentException("Invalid theme id: ${theme.id}")
                val connection = URL(theme.bannerUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 6000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                val code = connection.responseCode
                // The body is copied only on success, into a .tmp file that is renamed into place
                // once complete; otherwise no new banner is written and any banner from an earlier
                // install stays in place.
                if (code in 200..299) {
                    val tmp = File(bannerFile.path + ".tmp")
                    connection.inputStream.use { input ->
                        FileOutputStream(tmp).use { output ->
                            input.copyTo(output)
                        }
                    }
                    tmp.renameTo(bannerFile)
                }
                connection.disconnect()
            } catch (e: Exception) {}
        }

        // 2. Save theme JSON
        try {
            // Written after the banner so that, once isInstalled reports true, the banner download
            // has already been attempted.
            val file = themeFile(context, theme.id, "json")
                ?: throw IllegalArgumentException("Invalid theme id: ${theme.id}")
            // getActiveTheme reads this JSON back through StoreTheme.fromJson, so the two formats
            // must stay in step.
            file.writeText(theme.toJson().toString(2))
            Result.success(file)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
