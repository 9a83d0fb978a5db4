/*
 * Plays one game. It reads the ROM, system and title from the launching intent and the saved
 * config, makes sure the system's core is installed, prepares the ROM and loads both through
 * RetroNative, then runs a frame loop off the main thread: input in, one frame, audio out to an
 * AudioTrack, rumble to the vibrator, and a render request for the GLSurfaceView under the Compose
 * screen. The pause menu stops the loop; its settings are saved through AppSettings.
 */
package br.com.nornetor.retrocheki.ui

import android.content.Context
import android.hardware.input.InputManager
import android.media.AudioFormat
import android.media.AudioTrack
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import br.com.nornetor.retrocheki.data.AppSettings
import br.com.nornetor.retrocheki.data.CoreManager
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.emu.GamepadMapper
import br.com.nornetor.retrocheki.emu.RetroNative
import br.com.nornetor.retrocheki.model.ConsoleSystem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Two threads share this activity's state: the main thread writes input, the menu flag and
 * settings, while the frame loop started by startLoop runs on Dispatchers.Default and reads them
 * before each frame. The class also listens for input devices so the touch controls can hide when
 * a gamepad is connected.
 */
class GameActivity : ComponentActivity(), InputManager.InputDeviceListener {
    /** Shown while the core installs and the game loads, and after a menu action. */
    var statusTextState by mutableStateOf("")
    /** Read by GameScreenRenderer on the GL thread for every frame. */
    var fillScreen by mutableStateOf(true)
    /**
     * Starts from config.smoothFilter and is flipped from the pause menu, which also writes the
     * new value to the stored config.
     */
    var smoothFilter by mutableStateOf(true)

    /**
     * Stays false until startGame has loaded the core and the game. It keeps the loading overlay
     * up and the touch controls hidden.
     */
    private var loadedState by mutableStateOf(false)
    /**
     * Set by the Menu chip and by the Back, Menu and Mode keys. The frame loop also reads it and
     * skips emulation while it is true.
     */
    private var menuOpenState by mutableStateOf(false)
    /**
     * The defaults here only last until onCreate copies touchScale and touchOpacity from the saved
     * config.
     */
    private var controlsScaleState by mutableFloatStateOf(1f)
    private var controlsOpacityState by mutableFloatStateOf(0.55f)
    /**
     * Combined with config.hideTouchWithGamepad to decide whether the touch controls are drawn.
     */
    private var gamepadConnectedState by mutableStateOf(false)

    /**
     * The lateinit fields are set in onCreate, and stateFile reads system and romPath, so a save
     * or load before then would throw.
     */
    private lateinit var config: RetroChekiConfig
    private lateinit var system: ConsoleSystem
    private lateinit var romPath: String
    private lateinit var glView: GLSurfaceView
    /**
     * Kept nullable so onDestroy only unregisters a listener that was registered.
     */
    private var inputManager: InputManager? = null
    /**
     * Built in startLoop once the core reports its sample rate; released in onDestroy.
     */
    private var audioTrack: AudioTrack? = null
    /**
     * Non-null only while the frame loop runs; stopLoop cancels it and clears it.
     */
    private var loopJob: Job? = null
    /**
     * Set by onPause and onResume on the main thread and read by the loop thread, which is why it
     * is volatile.
     */
    @Volatile private var paused = false

    // Input state handed to the core before each frame; written on the main thread.
    @Volatile private var buttons = 0
    /**
     * Stick axes written by dispatchGenericMotionEvent and passed with the button mask to
     * setInputState on each frame.
     */
    @Volatile private var lx: Short = 0
    @Volatile private var ly: Short = 0
    @Volatile private var rx: Short = 0
    @Volatile private var ry: Short = 0

    /**
     * A new File is built and mkdirs runs on each access, so the directory exists before a save
     * writes to it.
     */
    private val savesDir: File get() = File(filesDir, "saves").apply { mkdirs() }
    /**
     * There is one state slot per system and ROM base name. A ROM at /roms/Game.zip gives
     * saves/<system id>_Game.state, so ROMs with the same name in different folders share a slot.
     */
    private val stateFile: File get() = File(savesDir, "${system.id}_${File(romPath).nameWithoutExtension}.state")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string instead of null, so the lateinit field is always
        // set.
        romPath = intent.getStringExtra("rom_path").orEmpty()
        system = ConsoleSystem.fromId(intent.getStringExtra("system_id").orEmpty())
        // Without a title extra, the ROM file name is shown: /roms/Game.sfc gives "Game".
        val title = intent.getStringExtra("game_title") ?: File(romPath).nameWithoutExtension
        // The config is loaded once here and replaced by each saveConfig call, so the loop sees
        // vibration changes made from this screen.
        config = AppSettings.load(this)
        fillScreen = config.fillScreen
        smoothFilter = config.smoothFilter
        controlsScaleState = config.touchScale
        controlsOpacityState = config.touchOpacity

        // With a null handler, the device callbacks come on this thread's looper, the main one, so
        // they can write Compose state directly.
        inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager
        inputManager?.registerInputDeviceListener(this, null)
        // The listener only reports changes, so the current state is read once here.
        gamepadConnectedState = GamepadMapper.hasGamepadConnected()

        glView = GLSurfaceView(this).apply {
            // Requests a GLES 2 context for GameScreenRenderer.
            setEGLContextClientVersion(2)
            setRenderer(GameScreenRenderer(this@GameActivity))
            // With WHEN_DIRTY, a frame is drawn only when the loop calls requestRender, so there
            // is one draw per emulated frame.
            renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        }

        // The state-backed fields are read inside setContent, so a change to any of them
        // recomposes the screen.
        setContent {
            RetroChekiTheme {
                gameScreen(
                    title = title,
                    menuOpen = menuOpenState,
                    statusText = statusTextState,
                    fillScreen = fillScreen,
                    smoothFilter = smoothFilter,
                    controlsVisible = !(config.hideTouchWithGamepad && gamepadConnectedState),
                    loaded = loadedState,
                    controlsScale = controlsScaleState,
                    controlsOpacity = controlsOpacityState,
                    onScaleChange = { controlsScaleState = it; saveConfig { c -> c.copy(touchScale = it) } },
                    onOpacityChange = { controlsOpacityState = it; saveConfig { c -> c.copy(touchOpacity = it) } },
                    onMenu = { menuOpenState = true },
                    onResume = { menuOpenState = false; statusTextState = "" },
                    onSave = {
                        statusTextState = if (RetroNative.saveState(stateFile.absolutePath)) "Jogo salvo." else "Não foi possível salvar o jogo."
                    },
                    onLoad = {
                        statusTextState = when {
                            // The file is checked first, so a missing save gets its own message
                            // instead of a failed native load.
                            !stateFile.exists() -> "Nenhum jogo salvo para carregar."
                            // loadState returns false when the core rejects the file, which leads
                            // to the last message.
                            RetroNative.loadState(stateFile.absolutePath) -> "Jogo carregado."
                            else -> "Não foi possível carregar o jogo salvo."
                        }
                    },
                    onToggleAspect = { fillScreen = !fillScreen; saveConfig { it.copy(fillScreen = fillScreen) } },
                    onToggleSmooth = { smoothFilter = !smoothFilter; saveConfig { it.copy(smoothFilter = smoothFilter) } },
                    onReset = { RetroNative.resetGame(); menuOpenState = false; statusTextState = "" },
                    onExit = {
                        stopLoop()
                        RetroNative.unload()
                        finish()
                    },
                )
            }
        }
        // Loading starts after setContent so its status messages have a screen to show on.
        startGame()
    }

    /** Installs the core if needed, then loads core and game off the main thread. */
    private fun startGame() {
        // lifecycleScope runs this on the main thread and cancels it if the activity is destroyed
        // while the core installs.
        lifecycleScope.launch {
            // ensureCoreInstalled returns a Result. Its progress messages go through
            // runOnUiThread, and a failure shows its message and ends here.
            val core = CoreManager.ensureCoreInstalled(this@GameActivity, system) { msg ->
                runOnUiThread { reportCoreResult(msg) }
            }.getOrElse { error ->
                reportCoreResult("Falha ao instalar o núcleo ${system.shortName}: ${error.message}")
                // loadedState stays false and no loop starts. The message has no "..." so the
                // spinner goes away and only the error stays.
                return@launch
            }
            // Ending in "..." keeps the spinner visible (see the check in gameScreen).
            reportCoreResult("Carregando jogo...")
            // runCatching turns an exception from prepareRomPath into null, which takes the same
            // failure path as a failed load.
            val prepared = runCatching { CoreManager.prepareRomPath(this@GameActivity, romPath, system) }.getOrNull()
            // The && skips loadCoreAndGame when there is no prepared path. When it does run, it
            // runs on the IO dispatcher so the main thread stays free.
            val ok = prepared != null && withContext(Dispatchers.IO) { loadCoreAndGame(core, savesDir, prepared) }
            if (!ok) {
                reportCoreResult("Não foi possível carregar o jogo.")
                return@launch
            }
            // Clearing the status hides the overlay text. loaded is set before the loop starts, so
            // the touch controls appear as frames begin.
            statusTextState = ""
            loadedState = true
            startLoop()
        }
    }

    private fun startLoop() {
        // The sample rate is only known once the game is loaded, so startLoop must come after
        // loadCoreAndGame.
        val sampleRate = RetroNative.getSampleRate().toInt()
        // 16-bit stereo PCM at the core's rate. The buffer is at least 8192 bytes and playback
        // starts now, so the loop's writes play as soon as they arrive.
        audioTrack = AudioTrack.Builder()
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(8192))
            .build()
            .apply { play() }
        // May be null on devices without a vibrator; the loop calls it with ?. for that reason.
        val vibrator = getSystemService(Vibrator::class.java)
        // At 60 fps this is 1000/60 = 16.67, truncated to 16 ms. At more than 1000 fps the
        // division gives 0, and coerceAtLeast(1) raises it to 1.
        val frameMillis = (1000.0 / RetroNative.getFps()).toLong().coerceAtLeast(1)
        // Emulation runs on Dispatchers.Default, off the main thread. It stops when stopLoop
        // cancels it or the lifecycle scope ends.
        loopJob = lifecycleScope.launch(Dispatchers.Default) {
            // One buffer is reused for every frame; drainAudio fills it and returns how many
            // shorts it wrote.
            val audio = ShortArray(16384)
            while (isActive) {
                // While paused or in the menu, the loop keeps waiting instead of ending, so a
                // resume needs no restart.
                if (!paused && !menuOpenState) {
                    // Only port 0 gets input, from the combined touch and gamepad state.
                    RetroNative.setInputState(0, buttons, lx, ly, rx, ry)
                    RetroNative.runFrame()
                    val samples = RetroNative.drainAudio(audio)
                    // The short-array write blocks in streaming mode until the samples are queued,
                    // which also slows the loop to the audio rate.
                    if (samples > 0) audioTrack?.write(audio, 0, samples)
                    // A positive value is used as the one-shot vibration length in milliseconds.
                    val rumble = RetroNative.consumeRumble()
                    if (rumble > 0 && config.vibrationEnabled) {
                        vibrator?.vibrate(VibrationEffect.createOneShot(rumble.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                    // Asks the GL thread to draw the new frame; GLSurfaceView accepts this call
                    // from any thread.
                    glView.requestRender()
                }
                // The wait is the same length every time and is not reduced by the time the frame
                // took. It is also where cancellation takes effect.
                delay(frameMillis)
            }
        }
    }

    private fun stopLoop() {
        // Blocks the calling thread until the loop has finished its current frame, so unload or
        // release never runs while runFrame is running.
        runBlocking { loopJob?.cancelAndJoin() }
        loopJob = null
    }

    /** Applies a change to the stored config, so settings changed elsewhere are kept. */
    private fun saveConfig(change: (RetroChekiConfig) -> RetroChekiConfig) {
        // The change is applied to a fresh load, not to the cached config, and the result replaces
        // the field the loop reads.
        config = change(AppSettings.load(this))
        AppSettings.save(this, config)
    }

    private fun setButton(bit: Int, pressed: Boolean) {
        // Each libretro button is one bit. Pressing bit 3 turns 0b0001 into 0b1001, and releasing
        // it clears only that bit again.
        buttons = if (pressed) buttons or (1 shl bit) else buttons and (1 shl bit).inv()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            // These keys toggle the menu on ACTION_DOWN only. The matching key-up is consumed too,
            // so Back never reaches the default handling that would close the activity.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_MODE -> {
                if (down) {
                    menuOpenState = !menuOpenState
                    // Closing the menu also clears any save or load message.
                    if (!menuOpenState) statusTextState = ""
                }
                return true
            }
        }
        // While the menu is open, mapped keys go to the normal dispatch instead of the button
        // mask.
        if (!menuOpenState) {
            // mapKeyCode gives null for keys with no button, and those fall through to super.
            GamepadMapper.mapKeyCode(event.keyCode)?.let { bit ->
                setButton(bit, down)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only gamepad move events are used. All four axes are read each time: X/Y for the left
        // stick and Z/RZ for the right.
        if (GamepadMapper.isGamepadEvent(event) && event.action == MotionEvent.ACTION_MOVE) {
            lx = GamepadMapper.axisToShort(event.getAxisValue(MotionEvent.AXIS_X))
            ly = GamepadMapper.axisToShort(event.getAxisValue(MotionEvent.AXIS_Y))
            rx = GamepadMapper.axisToShort(event.getAxisValue(MotionEvent.AXIS_Z))
            ry = GamepadMapper.axisToShort(event.getAxisValue(MotionEvent.AXIS_RZ))
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Each callback recounts connected gamepads, so the device id is not needed.
     */
    override fun onInputDeviceAdded(deviceId: Int) { gamepadConnectedState = GamepadMapper.hasGamepadConnected() }
    override fun onInputDeviceRemoved(deviceId: Int) { gamepadConnectedState = GamepadMapper.hasGamepadConnected() }
    override fun onInputDeviceChanged(deviceId: Int) { gamepadConnectedState = GamepadMapper.hasGamepadConnected() }

    override fun onPause() {
        super.onPause()
        // Stops frames without ending the loop job; onResume clears it again.
        paused = true
        // GLSurfaceView needs onPause and onResume forwarded so it can release and recreate its GL
        // context.
        glView.onPause()
    }

    override fun onResume() {
        super.onResume()
        paused = false
        glView.onResume()
    }

    override fun onDestroy() {
        // The loop stops first so no frame runs while audio, GL and the core are released below.
        stopLoop()
        audioTrack?.release()
        audioTrack = null
        inputManager?.unregisterInputDeviceListener(this)
        RetroNative.releaseGl()
        RetroNative.unload()
        super.onDestroy()
    }

    /** One row of the pause menu: a full-width rounded bar in the given colour. */
    @Composable
    fun MenuRow(label: String, color: Color, onClick: () -> Unit) {
        // Padding comes after clickable, so the whole 300 dp bar, padding included, takes the tap.
        Box(
            modifier = Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(color)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 11.dp),
        ) {
            Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }

    /** The game screen: the GL surface, the load status, the touch controls and the pause menu. */
    @Composable
    fun gameScreen(
        title: String,
        menuOpen: Boolean,
        statusText: String,
        fillScreen: Boolean,
        smoothFilter: Boolean,
        controlsVisible: Boolean,
        loaded: Boolean,
        controlsScale: Float,
        controlsOpacity: Float,
        onScaleChange: (Float) -> Unit,
        onOpacityChange: (Float) -> Unit,
        onMenu: () -> Unit,
        onResume: () -> Unit,
        onSave: () -> Unit,
        onLoad: () -> Unit,
        onToggleAspect: () -> Unit,
        onToggleSmooth: () -> Unit,
        onReset: () -> Unit,
        onExit: () -> Unit,
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory returns the single GLSurfaceView built in onCreate instead of creating a
            // new view.
            AndroidView(factory = { glView }, modifier = Modifier.fillMaxSize())
            // The overlay is shown only before loading finishes. The spinner is shown for an empty
            // status or one ending in "...", so "Carregando jogo..." spins but a failure message
            // does not.
            if (!loaded && !menuOpen) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (statusText.isEmpty() || statusText.endsWith("...")) CircularProgressIndicator()
                    Spacer(Modifier.size(12.dp))
                    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(statusText, color = Color(0xFFCBD5E1), fontSize = 14.sp)
                }
            }
            // The Menu chip follows the touch opacity and also shows before loading and with a
            // gamepad connected, so the menu can always be reached by touch.
            if (!menuOpen) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(12.dp)
                        .alpha(controlsOpacity)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0xFF1E293B))
                        .clickable(onClick = onMenu)
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                ) {
                    Text("Menu", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Controls appear only after loading, outside the menu, and unless hidden because a
            // gamepad is connected.
            if (loaded && controlsVisible && !menuOpen) {
                TouchControls(controlsScale, controlsOpacity)
            }
            if (menuOpen) {
                // A translucent scrim lies over the last frame drawn, which stays still because
                // the loop skips frames while the menu is open.
                Row(
                    modifier = Modifier.fillMaxSize().background(Color(0xCC05070C)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GameScreenMenuContent(
                        title, this@GameActivity, onResume, onSave, onLoad,
                        fillScreen, onToggleAspect, smoothFilter, onToggleSmooth, onReset, onExit,
                    )
                    Column(Modifier.width(280.dp).padding(22.dp)) {
                        // Shows the result of the last save, load or other menu action.
                        if (statusText.isNotEmpty()) Text(statusText, color = Color(0xFFFDE68A), fontSize = 14.sp)
                        Spacer(Modifier.size(12.dp))
                        Text("Tamanho dos controles", color = Color.White, fontSize = 13.sp)
                        // Each slider step updates the live state and also calls saveConfig, so
                        // the value is stored during the drag.
                        Slider(value = controlsScale, onValueChange = onScaleChange, valueRange = 0.6f..1.6f)
                        Text("Opacidade dos controles", color = Color.White, fontSize = 13.sp)
                        Slider(value = controlsOpacity, onValueChange = onOpacityChange, valueRange = 0.15f..1f)
                    }
                }
            }
        }
    }

    /** D-pad on the left, face buttons on the right, shoulders above them, Select and Start below. */
    @Composable
    private fun TouchControls(scale: Float, opacity: Float) {
        Box(Modifier.fillMaxSize().padding(20.dp)) {
            // Argument order is shoulder, top, left, right, bottom (see ButtonCross), which puts X
            // on top, Y left, A right and B at the bottom on the right side.
            ButtonCross(
                Modifier.align(Alignment.BottomStart), scale, opacity, "L" to GamepadMapper.BTN_L,
                "▲" to GamepadMapper.BTN_UP, "◀" to GamepadMapper.BTN_LEFT, "▶" to GamepadMapper.BTN_RIGHT, "▼" to GamepadMapper.BTN_DOWN,
            )
            ButtonCross(
                Modifier.align(Alignment.BottomEnd), scale, opacity, "R" to GamepadMapper.BTN_R,
                "X" to GamepadMapper.BTN_X, "Y" to GamepadMapper.BTN_Y, "A" to GamepadMapper.BTN_A, "B" to GamepadMapper.BTN_B,
            )
            // Select and Start sit between the two crosses at the bottom edge.
            Row(Modifier.align(Alignment.BottomCenter), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                PadButton("Select", GamepadMapper.BTN_SELECT, scale, opacity)
                PadButton("Start", GamepadMapper.BTN_START, scale, opacity)
            }
        }
    }

    /** A shoulder button above four buttons laid out as a cross (top, left, right, bottom). */
    @Composable
    private fun ButtonCross(modifier: Modifier, scale: Float, opacity: Float, vararg buttons: Pair<String, Int>) {
        // At least five pairs are needed, or the index reads throw; pairs after the fifth are
        // ignored.
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            PadButton(buttons[0].first, buttons[0].second, scale, opacity)
            Spacer(Modifier.size(10.dp))
            PadButton(buttons[1].first, buttons[1].second, scale, opacity)
            Row {
                PadButton(buttons[2].first, buttons[2].second, scale, opacity)
                // The gap equals one single-letter button width (48 dp times scale), so left and
                // right sit beside the space under the top button.
                Spacer(Modifier.size(48.dp * scale))
                PadButton(buttons[3].first, buttons[3].second, scale, opacity)
            }
            PadButton(buttons[4].first, buttons[4].second, scale, opacity)
        }
    }

    /** A touch button that holds its libretro bit in the button mask while pressed. */
    @Composable
    private fun PadButton(label: String, bit: Int, scale: Float, opacity: Float) {
        Box(
            modifier = Modifier
                .size(if (label.length > 1) 64.dp * scale else 48.dp * scale, 48.dp * scale)
                .alpha(opacity)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF1E293B))
                .pointerInput(label) {
                    // The bit is set on touch-down. tryAwaitRelease returns on lift or cancel, so
                    // the bit is cleared in both cases.
                    detectTapGestures(onPress = {
                        setButton(bit, true)
                        tryAwaitRelease()
                        setButton(bit, false)
                    })
                },
            contentAlignment = Alignment.Center,
        ) {
            // The text size follows the scale: 14 sp at 1.0, 21 sp at 1.5.
            Text(label, color = Color.White, fontSize = (14 * scale).sp, fontWeight = FontWeight.Bold)
        }
    }
}
