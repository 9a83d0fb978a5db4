/*
 * Hosts the launcher screen. It loads the saved config and a device profile, then passes them,
 * along with the gamepad names and the settings-panel flags, to the Compose home screen. These
 * values live in Compose state fields, so UI callbacks, key presses and input-device events all
 * work by writing state, and the screen recomposes. Each config change is saved through
 * AppSettings right after it is applied. A game starts either in an external activity or in
 * GameActivity, depending on its system's hardwareRender flag.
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
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.ViewModule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import br.com.nornetor.retrocheki.data.AppSettings
import br.com.nornetor.retrocheki.data.DeviceAdvisor
import br.com.nornetor.retrocheki.data.DeviceProfile
import br.com.nornetor.retrocheki.data.PerformanceLevel
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.data.ThemeStoreManager
import br.com.nornetor.retrocheki.data.ViewMode
import br.com.nornetor.retrocheki.emu.GamepadMapper
import br.com.nornetor.retrocheki.model.ConsoleSystem
import br.com.nornetor.retrocheki.model.GameItem
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
     * Read again on each resume, as is configState, so access granted in the system page and
     * settings saved in the game screen show on return.
     */
    private var hasFileAccessState by mutableStateOf(false)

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
                    controllers = connectedGamepadsState,
                    showSettings = showSettingsState,
                    tab = settingsInitialTab,
                    hasRomAccess = hasFileAccessState,
                    onSettingsTab = { tab -> settingsInitialTab = tab; showSettingsState = true },
                    onCloseSettings = { showSettingsState = false },
                    onConfigChange = {
                        configState = it
                        AppSettings.save(this, it)
                    },
                    onGrantRomAccess = { requestAllFilesAccess() },
                    onPlay = { game ->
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

    override fun onResume() {
        super.onResume()
        hasFileAccessState = hasAllFilesAccess()
        configState = AppSettings.load(this)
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
        if (game.system.hardwareRender) {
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

/*
 * Renders the launcher's home screen in Jetpack Compose. A header shows the performance level and
 * chips that open settings or cycle the view mode. Below it, a row of console chips picks which
 * games to show as a grid, a list with a preview pane, or a carousel. RetroChekiHome holds the
 * scanned library and the selected console and game as local state; config changes such as
 * favorites, view mode and theme only go out through onConfigChange and come back as a new config.
 * The small composables below it draw the cards, covers and chips.
 */

/**
 * Wraps content in a fixed dark Material 3 scheme; the home screen mostly draws with theme-store
 * colors, so these values mainly reach default-styled components such as Button and the progress
 * indicator.
 */
@Composable
internal fun RetroChekiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF38BDF8),
            background = Color(0xFF0B1117),
            onBackground = Color(0xFFF1F5F9),
            surface = Color(0xFF141B29),
            onSurface = Color(0xFFF1F5F9),
        ),
        content = content,
    )
}

/**
 * Stateless toward settings: showSettings, tab and config come from the caller, and every change
 * goes back through the callbacks. Only the scanned library, the selected console or favorites
 * filter, the selected game and the scanning flag live here.
 */
@Composable
internal fun RetroChekiHome(
    config: RetroChekiConfig,
    profile: DeviceProfile,
    controllers: List<String>,
    showSettings: Boolean,
    tab: SettingsTab,
    hasRomAccess: Boolean,
    onSettingsTab: (SettingsTab) -> Unit,
    onCloseSettings: () -> Unit,
    onConfigChange: (RetroChekiConfig) -> Unit,
    onGrantRomAccess: () -> Unit,
    onPlay: (GameItem) -> Unit,
) {
    val context = LocalContext.current
    // This scope is tied to this composable, so a rescan still running when the home screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    var library by remember { mutableStateOf<Map<ConsoleSystem, List<GameItem>>>(emptyMap()) }
    // Holds a ConsoleSystem id or the special value "favorites". Any id that matches no
    // ConsoleSystem makes selectedSystem null further down.
    var selectedSystemId by remember { mutableStateOf("snes") }
    var selectedGameId by remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows until the first scan finishes, not an empty-library
    // message.
    var isScanning by remember { mutableStateOf(true) }

    // Runs scanRoms on the IO dispatcher and swaps in the whole result at once. isScanning is set
    // on the caller's side before and after, so the central area shows the spinner for the whole
    // scan.
    fun rescan() {
        scope.launch {
            isScanning = true
            library = withContext(Dispatchers.IO) { rescanLibrary() }
            isScanning = false
        }
    }

    // Flips membership. For example, id "x" in favorites {x, y} gives {y}, and "z" gives {x, y,
    // z}. The membership check means an id already present is removed, not added a second time.
    fun toggleFavorite(id: String) {
        onConfigChange(config.toggleFavorite(id))
    }

    // Keyed on the access flag, so the first scan runs when the screen enters composition and
    // again once access is granted. Other scans only come from the settings overlay's onRescan.
    LaunchedEffect(hasRomAccess) { rescan() }

    // Flattened only when library changes. Feeds the header's game count, the favorites filter and
    // the settings overlay.
    val allGames = remember(library) { library.values.flatten() }
    // Null when the "favorites" filter is selected, because no ConsoleSystem has that id.
    val selectedSystem = remember(selectedSystemId) {
        ConsoleSystem.values().firstOrNull { it.id == selectedSystemId }
    }
    // In favorites mode, games are filtered from the whole library by config.favorites. Otherwise
    // only the selected console's list is used, and SNES stands in if the id matched nothing. A
    // console with no scanned games gives an empty list, not null.
    val visibleGames = remember(library, selectedSystemId, config.favorites) {
        if (selectedSystemId == "favorites") {
            allGames.filter { it.id in config.favorites }
        } else {
            library[selectedSystem ?: ConsoleSystem.SNES].orEmpty()
        }
    }
    // Looked up again only when the active theme id changes, not on every recomposition.
    val activeTheme    = remember(config.activeThemeId) {
        ThemeStoreManager.getActiveTheme(context, config.activeThemeId)
    }
    // Projector mode swaps the theme's background, surface and border colors for fixed ones. The
    // accent below is not affected by it.
    val themeBgTop: Color     = if (config.projectorMode) Color(0xFF000000) else activeTheme.bgTop
    val themeBgBottom: Color  = if (config.projectorMode) Color(0xFF000000) else activeTheme.bgBottom
    val themeSurface: Color   = if (config.projectorMode) Color(0xFF0E1015) else activeTheme.surface
    val themeCardBorder: Color= if (config.projectorMode) Color(0xFF334155) else activeTheme.cardBorder
    // The console's own accent is used only when the theme asks for it and a real console is
    // selected. In favorites mode selectedSystem is null, so the theme accent is used even if
    // useConsoleAccent is true.
    val themeAccent: Color    = if (activeTheme.useConsoleAccent && selectedSystem != null) {
        selectedSystem.accentColor
    } else {
        activeTheme.accent
    }
    // previewGame falls back to the first visible game. Right after switching category, with
    // selectedGameId reset to null, the first entry is shown as selected.
    val selectedGame = visibleGames.firstOrNull { it.id == selectedGameId }
    val previewGame = selectedGame ?: visibleGames.firstOrNull()
    // Evaluated on every recomposition. In favorites mode it rates SNES against the device
    // profile, so the header chip and preview subtitle show SNES's level there.
    val selectedPerformanceLevel = DeviceAdvisor.evaluate(selectedSystem ?: ConsoleSystem.SNES, profile)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(themeBgTop, themeBgBottom))),
    ) {
        // Projector mode draws no banner and no dimming layer, only the plain gradient of the Box.
        if (!config.projectorMode) {
            // Banner do tema como fundo em todo o aparelho
            val bannerTarget = remember(activeTheme.id) {
                // A banner file saved on the device is preferred over the theme's remote banner
                // URL. The choice is remembered per theme id.
                ThemeStoreManager.localBannerFile(context, activeTheme.id)
                    ?: activeTheme.bannerUrl
            }
            // Skips the image request when the dynamic backdrop is off or the target's string form
            // is empty.
            if (config.dynamicBackdrop && bannerTarget.toString().isNotEmpty()) {
                // Decoding is capped at 960x540, and RGB_565 is allowed, which Coil may use to
                // store opaque images at 2 bytes per pixel instead of 4. This keeps a full-screen
                // backdrop cheap in memory.
                val bannerRequest = ImageRequest.Builder(context)
                    .data(bannerTarget)
                    .size(960, 540)
                    .allowRgb565(true)
                    .build()
                AsyncImage(
                    model = bannerRequest,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(activeTheme.backdropOpacity),
                    contentScale = ContentScale.Crop,
                )
            }
            // Gradiente de escurecimento sobre o banner
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(listOf(
                            themeBgTop.copy(alpha = 0.55f),
                            themeBgBottom.copy(alpha = 0.90f),
                        ))
                    ),
            )
        }

        // Content column drawn over the banner layers. Children of the Box are painted in order,
        // so this sits on top of them.
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(themeAccent),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.SportsEsports, null, Modifier.size(22.dp), tint = Color(0xFF090D16))
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            "RetroCheki",
                            color = Color.White,
                            fontSize = if (config.projectorMode) 22.sp else 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The subtitle always shows the total across all consoles, not the visible
                        // count. The controller note replaces the theme name whenever at least one
                        // controller is listed.
                        Text(
                            if (controllers.isNotEmpty()) "${allGames.size} jogos • Controle pronto" else "${allGames.size} jogos • ${activeTheme.name}",
                            color = Color(0xFF94A3B8),
                            fontSize = 12.sp,
                        )
                    }
                }
                // Kiosk mode hides the theme, view and settings chips, but the performance chip
                // still opens the SISTEMA tab.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Indicador de desempenho — toque abre o painel SISTEMA
                    val levelColor = levelColor(selectedPerformanceLevel)
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(themeSurface)
                            .border(1.dp, levelColor.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
                            .clickable { onSettingsTab(SettingsTab.SISTEMA) }
                            .padding(horizontal = 11.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(levelColor))
                        Spacer(Modifier.width(7.dp))
                        Text(
                            selectedPerformanceLevel.label,
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    if (!config.kioskMode) {
                        TopChip(Icons.Rounded.Palette, "Temas", themeSurface) { onSettingsTab(SettingsTab.LOJA_TEMAS) }
                        TopChip(Icons.Rounded.ViewModule, config.viewMode.label, themeSurface) {
                            val modes = ViewMode.values()
                            // Moves to the next view mode in declaration order and wraps around.
                            // For example, with three modes, index 2 gives (2 + 1) % 3 = 0.
                            onConfigChange(config.copy(viewMode = modes[(modes.indexOf(config.viewMode) + 1) % modes.size]))
                        }
                        TopChip(Icons.Rounded.Settings, "Ajustes", themeSurface) { onSettingsTab(SettingsTab.JOGOS) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // ── Sistemas (topo) ──────────────────────────────────────────────────
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The favorites chip appears only while at least one favorite exists. Removing the
                // last favorite hides the chip but leaves selectedSystemId as "favorites", so the
                // empty-category message shows until another console is picked.
                if (config.favorites.isNotEmpty()) {
                    // Clearing selectedGameId on every category switch lets the preview fall back
                    // to the new category's first game.
                    item {
                        FilterChip(
                            selected = selectedSystemId == "favorites",
                            onClick = {
                                selectedSystemId = "favorites"
                                selectedGameId = null
                            },
                            label = { Text("★ Favoritos", fontSize = 13.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFFF59E0B),
                                selectedLabelColor = Color(0xFF05242B),
                                containerColor = themeSurface,
                                labelColor = Color(0xFFD9E0ED),
                            ),
                        )
                    }
                }
                // One chip per ConsoleSystem in enum order, even for consoles with no games, whose
                // count reads 0.
                items(ConsoleSystem.values()) { system ->
                    val count = library[system].orEmpty().size
                    FilterChip(
                        selected = selectedSystemId == system.id,
                        onClick = {
                            selectedSystemId = system.id
                            selectedGameId = null
                        },
                        label = { Text("${system.shortName} $count", fontSize = 13.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = if (activeTheme.useConsoleAccent) system.accentColor else activeTheme.accent,
                            selectedLabelColor = Color(0xFF05242B),
                            containerColor = themeSurface,
                            labelColor = Color(0xFFD9E0ED),
                        ),
                    )
                }
            }
            Spacer(Modifier.height(14.dp))

            // ── Área central ────────────────────────────────────────────────────
            when {
                !hasRomAccess -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "Libere o acesso à pasta ROMs para carregar os jogos.",
                                color = Color(0xFFCBD5E1),
                                fontSize = 15.sp,
                            )
                            Spacer(Modifier.height(12.dp))
                            Button(onClick = onGrantRomAccess) {
                                Icon(Icons.Rounded.FolderOpen, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Liberar acesso aos jogos")
                            }
                        }
                    }
                }
                isScanning -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = themeAccent)
                }
                visibleGames.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Nenhum jogo encontrado nesta categoria.", color = Color(0xFF94A3B8))
                }
                else -> when (config.viewMode) {
                    ViewMode.GRID -> {
                        // Adaptive cells fit as many columns as the width allows at the given
                        // minimum. For example, 1000dp of width with 14dp spacing gives (1000 +
                        // 14) / (142 + 14) = 6 columns, or 5 at the projector minimum of 160.
                        val cellWidth = if (config.projectorMode) 160 else 142
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(cellWidth.dp),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // Keying by game id keeps each card's focus state with its game when
                            // the list changes. Game ids must be unique within visibleGames,
                            // because lazy layouts reject duplicate keys.
                            items(visibleGames, key = { it.id }) { game ->
                                GameCoverCard(
                                    item = game,
                                    isFavorite = game.id in config.favorites,
                                    accent = themeAccent,
                                    background = themeSurface,
                                    idleBorder = themeCardBorder,
                                    compact = config.projectorMode,
                                    onFavorite = { toggleFavorite(game.id) },
                                    onClick = { onPlay(game) },
                                )
                            }
                        }
                    }

                    // List on the left, preview on the right, each with half the width.
                    ViewMode.DETAILED -> {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            LazyColumn(
                                modifier = Modifier
                                    .weight(0.5f)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(themeSurface.copy(alpha = 0.78f))
                                    .padding(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                items(visibleGames, key = { it.id }) { game ->
                                    val isSelected = game.id == previewGame?.id
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 64.dp)
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(if (isSelected) themeAccent.copy(alpha = 0.18f) else Color.Transparent)
                                            .border(
                                                width = if (isSelected) 2.dp else 0.dp,
                                                color = themeAccent,
                                                shape = RoundedCornerShape(12.dp),
                                            )
                                            .clickable {
                                                // The first tap on a row only selects it for
                                                // preview, and a second tap on the same row launches
                                                // it. Because the first row starts highlighted, a
                                                // single tap on it launches it at once.
                                                if (isSelected) onPlay(game) else selectedGameId = game.id
                                            }
                                            .padding(horizontal = 14.dp, vertical = 10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            if (isSelected) Icons.Rounded.PlayArrow
                                            else Icons.Rounded.SportsEsports,
                                            contentDescription = null,
                                            tint = if (isSelected) themeAccent else Color(0xFFA9B4C8),
                                            modifier = Modifier.size(20.dp),
                                        )
                                        Spacer(Modifier.width(12.dp))
                                        Text(
                                            text = game.title,
                                            color = if (isSelected) Color(0xFFF0F3F9) else Color(0xFFD0D8E8),
                                            fontSize = (if (config.projectorMode) 15 else 14).sp,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                }
                            }

                            // Always true here, since this branch runs only when visibleGames is
                            // non-empty. The check gives the smart cast to a non-null GameItem.
                            if (previewGame != null) {
                                Column(
                                    modifier = Modifier
                                        .weight(0.5f)
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(themeSurface.copy(alpha = 0.90f))
                                        .border(1.dp, themeCardBorder, RoundedCornerShape(16.dp))
                                        .padding(16.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(Color(0xFF080C14)),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // A local preview video replaces the cover art when the
                                        // game has one.
                                        val videoFile = previewGame.localVideoFile
                                        if (videoFile != null) {
                                            // AndroidView runs its factory only once per slot.
                                            // Keying on the game id throws the old VideoView away
                                            // and builds a new one when the preview changes;
                                            // without it, the previous game's video would keep
                                            // playing.
                                            key(previewGame.id) {
                                                AndroidView(
                                                    factory = { ctx ->
                                                        VideoView(ctx).apply {
                                                            setVideoPath(videoFile.absolutePath)
                                                            // Playback waits for the prepared callback. The clip
                                                            // then loops with both channels at zero volume so
                                                            // the preview stays silent.
                                                            setOnPreparedListener { mp ->
                                                                mp.isLooping = true
                                                                mp.setVolume(0f, 0f)
                                                                start()
                                                            }
                                                        }
                                                    },
                                                    modifier = Modifier.fillMaxSize(),
                                                )
                                            }
                                        } else {
                                            // Games without a local video show the same cover
                                            // composable as the cards, cropped to fill the dark
                                            // box.
                                            CoverImage(previewGame, ContentScale.Crop)
                                        }
                                    }
                                    Spacer(Modifier.height(12.dp))
                                    Text(previewGame.title, maxLines = 1, color = Color.White, fontSize = (if (config.projectorMode) 19 else 17).sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis)
                                    // The level shown is the one computed for the selected
                                    // console, not one computed from previewGame.system.
                                    Text("${previewGame.system.displayName} • ${selectedPerformanceLevel.label}", color = Color(0xFF94A3B8), fontSize = 12.sp)
                                    Spacer(Modifier.height(10.dp))
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        Button(
                                            onClick = { onPlay(previewGame) },
                                            modifier = Modifier.weight(1f),
                                            colors = ButtonDefaults.buttonColors(containerColor = themeAccent),
                                        ) {
                                            Icon(Icons.Rounded.PlayArrow, null, Modifier.size(18.dp))
                                            Spacer(Modifier.width(4.dp))
                                            Text("Abrir jogo")
                                        }
                                        val isFav = previewGame.id in config.favorites
                                        // Toggling here only sends a new config. The star icon
                                        // updates once the caller passes that config back in.
                                        FilledTonalIconButton(onClick = { toggleFavorite(previewGame.id) }) {
                                            Icon(
                                                if (isFav) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                                                contentDescription = "Favoritar",
                                                tint = if (isFav) Color(0xFFF59E0B) else Color.White,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Same cards and callbacks as the grid, laid out in one horizontal scrolling
                    // row.
                    ViewMode.CAROUSEL -> {
                        LazyRow(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            items(visibleGames, key = { it.id }) { game ->
                                GameCoverCard(
                                    item = game,
                                    isFavorite = game.id in config.favorites,
                                    accent = themeAccent,
                                    background = themeSurface,
                                    idleBorder = themeCardBorder,
                                    compact = config.projectorMode,
                                    onFavorite = { toggleFavorite(game.id) },
                                    onClick = { onPlay(game) },
                                )
                            }
                        }
                    }
                }
            }
        } // end inner Column (content)
        // Drawn last inside the Box, so the overlay covers the whole home screen. Passing ::rescan
        // lets settings start a new ROM scan, which uses this screen's scope and state.
        if (showSettings) {
            SettingsOverlay(
                tab = tab,
                config = config,
                profile = profile,
                allGames = allGames,
                controllers = controllers,
                accent = themeAccent,
                onConfigChange = onConfigChange,
                onRescan = ::rescan,
                onClose = onCloseSettings,
            )
        }
    } // end themed Box
}

/**
 * One game tile: a cover area with favorite and play badges above a one-line title. It keeps its
 * own focus flag so D-pad focus shows as a thicker accent border.
 */
@Composable
internal fun GameCoverCard(
    item: GameItem,
    isFavorite: Boolean,
    accent: Color,
    background: Color,
    idleBorder: Color,
    compact: Boolean,
    onFavorite: () -> Unit,
    onClick: () -> Unit,
) {
    // Local to each card. Stable lazy keys keep it attached to the right game when the list
    // changes.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged is placed before focusable so it observes that modifier's focus state. The
    // outer clickable launches the game when the tile is tapped anywhere outside the star badge.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .border(if (focused) 2.5.dp else 1.dp, if (focused) accent else idleBorder, RoundedCornerShape(14.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable { onClick() },
    ) {
        // An aspect ratio of 0.82 makes the cover taller than it is wide; for example, a
        // 142dp-wide card gets a cover about 173dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.82f)
                .background(Color(0xFF0D131F)),
            contentAlignment = Alignment.Center,
        ) {
            CoverImage(item, ContentScale.Crop)
            // This badge has its own clickable. A tap on the star goes to onFavorite instead of
            // the card's play action.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color(0xAA090D16))
                    .clickable(onClick = onFavorite),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isFavorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                    contentDescription = "Favorito",
                    modifier = Modifier.size(15.dp),
                    tint = if (isFavorite) Color(0xFFF59E0B) else Color(0xCCFFFFFF),
                )
            }
            // ► play indicator in the bottom-end corner
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(Color(0xCC090D16)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.PlayArrow,
                    contentDescription = "Jogar",
                    modifier = Modifier.size(18.dp),
                    tint = accent,
                )
            }
        }
        // Compact, meaning projector mode, uses the larger 14sp font, and long titles are cut to
        // one line with an ellipsis.
        Text(
            item.title,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
            color = Color(0xFFF1F5F9),
            fontSize = (if (compact) 14 else 13).sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Draws the game's cover over a gradient in the console's card colors. The gradient stays visible
 * while the image loads or when it draws nothing.
 */
@Composable
private fun CoverImage(item: GameItem, scale: ContentScale) {
    val context = LocalContext.current
    // Prefers a cover file saved on the device over the remote URL. The choice is made once per
    // game id, not on every recomposition.
    val model = remember(item.id) { item.localCoverFile ?: item.remoteCoverUrl }
    // The request is rebuilt only when the chosen source changes. Decoding is capped at 320x380
    // with RGB_565 allowed to keep many covers light in memory. Crossfade is off, so covers appear
    // without an animation when lists scroll quickly.
    val request = remember(model) {
        ImageRequest.Builder(context)
            .data(model)
            .size(320, 380)
            .allowRgb565(true)
            .crossfade(false)
            .build()
    }
    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.linearGradient(listOf(item.system.cardGradientStart, item.system.cardGradientEnd)),
        ),
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = request,
            contentDescription = item.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = scale,
        )
    }
}

/**
 * A rounded pill with an icon and a label, used for the header actions. The whole pill is the tap
 * target.
 */
@Composable
private fun TopChip(icon: ImageVector, label: String, background: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = Color(0xFFCBD5E1))
        Spacer(Modifier.width(6.dp))
        Text(label, color = Color(0xFFE2E8F0), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
