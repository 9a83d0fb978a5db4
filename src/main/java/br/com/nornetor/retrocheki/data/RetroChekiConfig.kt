/*
 * Holds app settings, with each field falling back to its default when it is not given.
 */
package br.com.nornetor.retrocheki.data

/**
 * favorites is a Set, so duplicate ids collapse, while recentGameIds is a List that keeps order
 * and allows repeats.
 */
data class RetroChekiConfig(
    val activeThemeId: String = "batocera_carbon_pro",
    val themeServerUrl: String = "https://catalog.example/themes/catalog.json",
    val viewMode: ViewMode = ViewMode.GRID,
    val projectorMode: Boolean = false,
    val dynamicBackdrop: Boolean = true,
    val fillScreen: Boolean = true,
    val smoothFilter: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val hideTouchWithGamepad: Boolean = true,
    val touchOpacity: Float = 0.55f,
    val touchScale: Float = 1.0f,
    val kioskMode: Boolean = false,
    val favorites: Set<String> = emptySet(),
    val recentGameIds: List<String> = emptyList(),
)
