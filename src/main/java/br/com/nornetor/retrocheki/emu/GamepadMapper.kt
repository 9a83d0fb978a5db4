/*
 * Maps Android input into libretro joypad indices and signed 16-bit analog values, and lists
 * attached physical controllers. mapKeyCode gives each game key a bit position for a button mask.
 * axisToShort scales a stick axis once isGamepadEvent has accepted the motion event. The object
 * keeps no state, so its calls can come in any order.
 */
package br.com.nornetor.retrocheki.emu

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Conversão de eventos joystick/D-pad → índices libretro + estado dos eixos analógicos.
 */
object GamepadMapper {

    fun connectedGamepadNames(): List<String> =
        InputDevice.getDeviceIds().toList()
            .mapNotNull { id ->
                InputDevice.getDevice(id)?.takeIf { dev ->
                    val sources = dev.sources
                    // Infix `and` binds tighter than `==`, so the whole source constant must be
                    // present in the mask, not just one shared bit; virtual devices are dropped
                    // afterwards.
                    val isGame = sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
                    val isJoy = sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
                    (isGame || isJoy) && !dev.isVirtual
                }?.name
            }
            .distinct()

    /**
     * This rescans every input device on each call.
     */
    fun hasGamepadConnected(): Boolean = connectedGamepadNames().isNotEmpty()

    // Índices libretro
    const val BTN_B = 0
    const val BTN_Y = 1
    const val BTN_SELECT = 2
    const val BTN_START = 3
    const val BTN_UP = 4
    const val BTN_DOWN = 5
    const val BTN_LEFT = 6
    const val BTN_RIGHT = 7
    const val BTN_A = 8
    const val BTN_X = 9
    const val BTN_L = 10
    const val BTN_R = 11
    const val BTN_L2 = 12
    const val BTN_R2 = 13
    const val BTN_L3 = 14
    const val BTN_R3 = 15

    /** Mapeia KeyEvent → bit do mask, ou null se não for botão de jogo. */
    fun mapKeyCode(keyCode: Int): Int? = when (keyCode) {
        // Face buttons are crossed: Android A goes to libretro B and X goes to Y, and the reverse,
        // so key names and index names do not match.
        KeyEvent.KEYCODE_BUTTON_A -> BTN_B
        KeyEvent.KEYCODE_BUTTON_B -> BTN_A
        KeyEvent.KEYCODE_BUTTON_X -> BTN_Y
        KeyEvent.KEYCODE_BUTTON_Y -> BTN_X
        KeyEvent.KEYCODE_BUTTON_L1 -> BTN_L
        KeyEvent.KEYCODE_BUTTON_R1 -> BTN_R
        KeyEvent.KEYCODE_BUTTON_L2 -> BTN_L2
        KeyEvent.KEYCODE_BUTTON_R2 -> BTN_R2
        KeyEvent.KEYCODE_BUTTON_THUMBL -> BTN_L3
        KeyEvent.KEYCODE_BUTTON_THUMBR -> BTN_R3
        KeyEvent.KEYCODE_BUTTON_START -> BTN_START
        KeyEvent.KEYCODE_BUTTON_SELECT -> BTN_SELECT
        KeyEvent.KEYCODE_DPAD_UP -> BTN_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> BTN_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> BTN_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> BTN_RIGHT
        else -> null
    }

    /**
     * Clamps to [-1, 1] and zeroes magnitudes under 0.15, then truncates. For example, 0.1 gives
     * 0, 0.5 gives 16383 and -1 gives -32767, never -32768.
     */
    fun axisToShort(value: Float): Short {
        val clamped = value.coerceIn(-1f, 1f)
        val deadZone = 0.15f
        val dz = if (abs(clamped) < deadZone) 0f else clamped
        return (dz * Short.MAX_VALUE).toInt().toShort()
    }

    fun isGamepadEvent(event: MotionEvent): Boolean =
        event.isFromSource(InputDevice.SOURCE_JOYSTICK) ||
            event.isFromSource(InputDevice.SOURCE_GAMEPAD)
}
