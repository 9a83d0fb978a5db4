/*
 * Models a store theme as metadata plus raw hex color strings, turned into Compose colors only
 * when read. toJson writes each field under a key without the Hex suffix, and fromJson reads those
 * same keys back, so a theme survives a round trip. On read, any missing key is replaced by a
 * built-in default, so a partial or even empty object still yields a complete theme.
 */
package br.com.nornetor.retrocheki.data

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Tema oficial da loja.
 * Os campos de cor são strings hexadecimais no formato "#RRGGBB".
 */
data class StoreTheme(
    val id: String,
    val name: String,
    val author: String,
    val description: String,
    val category: String,
    val sizeKb: Int,
    val bgTopHex: String,
    val bgBottomHex: String,
    val surfaceHex: String,
    val cardBorderHex: String,
    val accentHex: String,
    val useConsoleAccent: Boolean,
    val backdropOpacity: Float,
    // Opcional: URL da imagem de banner do tema
    val bannerUrl: String = ""
) {
    /**
     * These getters parse the hex string again on every access instead of caching the result, and
     * each one hands parseHexColor its own fallback Color.
     */
    val bgTop: Color get() = parseHexColor(bgTopHex, Color(0xFF1A1E26))
    val bgBottom: Color get() = parseHexColor(bgBottomHex, Color(0xFF0E1117))
    val surface: Color get() = parseHexColor(surfaceHex, Color(0xFF1E2430))
    val cardBorder: Color get() = parseHexColor(cardBorderHex, Color(0xFF2F384A))
    val accent: Color get() = parseHexColor(accentHex, Color(0xFF38BDF8))

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("author", author)
        put("description", description)
        put("category", category)
        put("sizeKb", sizeKb)
        put("bgTop", bgTopHex)
        put("bgBottom", bgBottomHex)
        put("surface", surfaceHex)
        put("cardBorder", cardBorderHex)
        put("accent", accentHex)
        put("useConsoleAccent", useConsoleAccent)
        // Held as a Float but read back through optDouble and narrowed with toFloat, so this value
        // always passes through a double on a round trip.
        put("backdropOpacity", backdropOpacity)
        put("bannerUrl", bannerUrl)
    }

    companion object {
        fun fromJson(o: JSONObject): StoreTheme {
            // The id is read first because the default banner URL is built from it, and a missing
            // id falls back to a fixed default id.
            val id = o.optString("id", "batocera_carbon_pro")
            return StoreTheme(
                id = id,
                name = o.optString("name", "Tema"),
                author = o.optString("author", "Acme Works"),
                description = o.optString("description", ""),
                category = o.optString("category", "Geral"),
                sizeKb = o.optInt("sizeKb", 45),
                bgTopHex = o.optString("bgTop", "#1C222D"),
                bgBottomHex = o.optString("bgBottom", "#0D1017"),
                surfaceHex = o.optString("surface", "#1F2633"),
                cardBorderHex = o.optString("cardBorder", "#323D52"),
                accentHex = o.optString("accent", "#38BDF8"),
                useConsoleAccent = o.optBoolean("useConsoleAccent", true),
                backdropOpacity = o.optDouble("backdropOpacity", 0.28).toFloat(),
                bannerUrl = o.optString("bannerUrl", "https://assets.example/themes/assets/$id.jpg")
            )
        }
    }
}
