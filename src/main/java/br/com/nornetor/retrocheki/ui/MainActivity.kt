/*
 * Hosts the launcher screen. It loads the saved config and a device profile, then passes them,
 * along with the gamepad names and the settings-panel flags, to the Compose home screen. These
 * values live in Compose state fields, so UI callbacks, key presses and input-device events all
 * work by writing state, and the screen recomposes. Each config change is saved through
 * AppSettings right after it is applied. A game starts either in an external activity or in
 * GameActivity, depending on its system's phase2HwRender flag.
 */
package br.com.nornetor.retrocheki.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.nornetor.retrocheki.data.AppSettings
import br.com.nornetor.retrocheki.data.DeviceAdvisor
import br.com.nornetor.retrocheki.data.DeviceProfile
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.data.ViewMode
import br.com.nornetor.retrocheki.emu.GamepadMapper
import br.com.nornetor.retrocheki.model.GameItem

/**
 * Implements InputDeviceListener so the gamepad list shown on screen follows devices being plugged
 * in or removed.
 */
class MainActivity : ComponentActivity(), InputManager.InputDeviceListener {
    private var inputManager: InputManager? = null
    /**
     * These Compose state fields are read inside setContent, so writing any of them recomposes
     * RetroChekiHome.
     */
    private var connectedGamepadsState by mutableStateOf<List<String>>(emptyList())
    private var configState by mutableStateOf(RetroChekiConfig())
    private var showSettingsState by mutableStateOf(false)

    /**
     * The settings panel opens on this tab, so callers set it before setting showSettingsState.
     */
    private var settingsInitialTab by mutableStateOf(SettingsTab.LOJA_TEMAS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configState = AppSettings.load(this)
        val profile = DeviceAdvisor.analyze(this)
        
        inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager
        // With a null handler, callbacks arrive on the looper of the calling thread, which here is
        // the main thread.
        inputManager?.registerInputDeviceListener(this, null)
        // Takes an initial snapshot, because the listener only reports later changes.
        connectedGamepadsState = GamepadMapper.connectedGamepadNames()

        setContent {
            RetroChekiTheme {
                RetroChekiHome(
                    config = configState,
                    profile = profile,
                    connectedGamepads = connectedGamepadsState,
                    showSettings = showSettingsState,
                    initialTab = settingsInitialTab,
                    hasFileAccess = hasAllFilesAccess(),
                    onOpenSettings = { tab -> settingsInitialTab = tab; showSettingsState = true },
                    onCloseSettings = { showSettingsState = false },
                    onConfigChange = {
                        configState = it
                        AppSettings.save(this, it)
                    },
                    onRequestFileAccess = { requestAllFilesAccess() },
                    onLaunchGame = { game ->
                        // Move the launched game to the front of the recent list, keeping at most 12 entries
                        configState = configState.copy(
                            recentGameIds = (listOf(game.id) + configState.recentGameIds.filter { it != game.id }).take(12)
                        )
                        AppSettings.save(this, configState)
                        launchGame(game)
                    }
                )
            }
        }
        // Posted to the decor view so it runs after the first layout pass instead of inside
        // onCreate.
        window.decorView.post { enableImmersive() }
    }

    /**
     * Handles gamepad Start and Select before normal dispatch. Start toggles settings and always
     * reopens them on LOJA_TEMAS.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_START -> {
                    settingsInitialTab = SettingsTab.LOJA_TEMAS
                    showSettingsState = !showSettingsState
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_SELECT -> {
                    // Select is consumed only while settings are hidden; otherwise it falls
                    // through to the default dispatch.
                    if (!showSettingsState) {
                        val modes = ViewMode.entries
                        // Cycles view modes with wraparound. If the current mode is the last of
                        // three, (2 + 1) % 3 gives 0, the first mode. A mode not found gives -1 +
                        // 1, which is also 0.
                        val nextIndex = (modes.indexOf(configState.viewMode) + 1) % modes.size
                        configState = configState.copy(viewMode = modes[nextIndex])
                        AppSettings.save(this, configState)
                        return true
                    }
                }
            }
        }
        // Key-up events, other keys and Select while settings are open all take the default path.
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Swiped-in bars are transient, and hiding them again on each focus gain keeps the screen
        // full.
        if (hasFocus) enableImmersive()
    }

    /**
     * Every device event rebuilds the whole name list instead of using deviceId.
     */
    override fun onInputDeviceAdded(deviceId: Int) { connectedGamepadsState = GamepadMapper.connectedGamepadNames() }
    override fun onInputDeviceRemoved(deviceId: Int) { connectedGamepadsState = GamepadMapper.connectedGamepadNames() }
    override fun onInputDeviceChanged(deviceId: Int) { connectedGamepadsState = GamepadMapper.connectedGamepadNames() }
    /**
     * Unregistering stops callbacks to an activity that has been destroyed.
     */
    override fun onDestroy() { super.onDestroy(); inputManager?.unregisterInputDeviceListener(this) }

    /**
     * Below API R there is no all-files permission to check, so access counts as granted.
     */
    private fun hasAllFilesAccess(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager() else true

    private fun requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens the system settings page for this package. The result is not awaited, and
            // below API R nothing happens.
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        }
    }

    private fun launchGame(game: GameItem) {
        // Hardware-rendered systems start an external package by explicit component, passing the
        // ROM, core and config file paths as extras.
        if (game.system.phase2HwRender) {
            val corePath = "/data/data/com.retroarch.aarch64/cores/${game.system.coreFileName}"
            val retroIntent = Intent().apply {
                component = ComponentName("com.retroarch.aarch64", "com.retroarch.browser.retroactivity.RetroActivityFuture")
                putExtra("ROM", game.romPath)
                putExtra("LIBRETRO", corePath)
                putExtra("CONFIGFILE", "/storage/emulated/0/Android/data/com.retroarch.aarch64/files/retroarch.cfg")
            }
            // Any launch failure, such as the package being absent, shows a toast instead of
            // crashing. The return skips the built-in path.
            try { startActivity(retroIntent) } catch (e: Exception) { Toast.makeText(this, "Motor 3D para ${game.system.displayName} não encontrado.", Toast.LENGTH_LONG).show() }
            return
        }
        // These extra keys carry the ROM, system and title to GameActivity.
        val intent = Intent(this, GameActivity::class.java).apply {
            putExtra("rom_path", game.romPath)
            putExtra("system_id", game.system.id)
            putExtra("game_title", game.title)
        }
        startActivity(intent)
    }

    private fun enableImmersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets content draw behind the system bars, which stay hidden until a swipe shows them
            // briefly.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }
}
