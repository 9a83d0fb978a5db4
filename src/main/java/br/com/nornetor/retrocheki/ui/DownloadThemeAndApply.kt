/*
 * Downloads and installs a store theme, then marks it active by handing an updated config back
 * through onUpdateConfig, while two state holders let the UI follow progress.
 */
package br.com.nornetor.retrocheki.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.data.StoreTheme
import br.com.nornetor.retrocheki.data.ThemeStoreManager

/** Downloads a theme, then selects it in the config. */
internal suspend fun downloadThemeAndApply(
    theme: StoreTheme,
    context: Context,
    onUpdateConfig: (RetroChekiConfig) -> Unit,
    config: RetroChekiConfig,
    downloadingThemeId: MutableState<String?>,
    installedVersionTick: MutableIntState
) {
    // Set before the suspending download so observers can mark this theme as busy while it runs.
    downloadingThemeId.value = theme.id
    ThemeStoreManager.downloadAndInstall(context, theme)
    // Bumping the tick changes observed state, so readers of it recompose after the install.
    installedVersionTick.intValue++
    downloadingThemeId.value = null
    // Only activeThemeId changes; the rest of the passed-in config is kept.
    onUpdateConfig(config.copy(activeThemeId = theme.id))
}
