/*
 * Captures every settings screen argument, callback and the two flag integers so the screen can be
 * built again from nothing more than a Composer and a flag value.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.runtime.Composer
import br.com.nornetor.retrocheki.data.DeviceProfile
import br.com.nornetor.retrocheki.data.RetroChekiConfig

// Restarts the settings screen composition with the captured arguments.
class SettingsScreenRestart(
    private val config: RetroChekiConfig,
    private val profile: DeviceProfile,
    private val entries: List<*>,
    private val loading: Boolean,
    private val tab: SettingsTab,
    private val enabled: Boolean,
    private val onUpdateConfig: (RetroChekiConfig) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSelectTab: (SettingsTab) -> Unit,
    private val onRefresh: () -> Unit,
    private val onSelectEntry: (Any?) -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int
) : (Composer, Int) -> Unit {

    /**
     * Adds no logic of its own: the fields go out in constructor order, and changedFlags and
     * defaultFlags stay separate from recomposeFlags, which the caller supplies on each call.
     */
    override fun invoke(composer: Composer, recomposeFlags: Int) {
        settingsScreenRestart(
            config, profile, entries, loading, tab, enabled, onUpdateConfig, onDismiss, onSelectTab, onRefresh,
            onSelectEntry, changedFlags, defaultFlags, composer, recomposeFlags
        )
    }
}
