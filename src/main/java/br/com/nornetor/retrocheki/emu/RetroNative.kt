/*
 * Declares the JNI entry points into the native core library, which does all the emulation, video
 * and audio work.
 */
package br.com.nornetor.retrocheki.emu

/**
 * Bridge JNI para o core libretro.
 */
object RetroNative {
    init {
        // The library loads on the first access to this object, so it is in place before any
        // external call runs.
        System.loadLibrary("retrocheki")
    }

    external fun loadCore(corePath: String, systemDir: String, saveDir: String): Boolean
    external fun loadGame(romPath: String): Boolean
    external fun onSurfaceCreated()
    external fun onSurfaceChanged(width: Int, height: Int)
    external fun runFrame()
    external fun renderFrame(fillScreen: Boolean, smooth: Boolean)
    /**
     * buttonsMask is a bit set, and the 0–15 indices from GamepadMapper.mapKeyCode are bit
     * positions within it.
     */
    external fun setInputState(port: Int, buttonsMask: Int, lx: Short, ly: Short, rx: Short, ry: Short)
    external fun resetGame()
    external fun saveState(path: String): Boolean
    external fun loadState(path: String): Boolean
    external fun drainAudio(outArr: ShortArray): Int
    external fun getSampleRate(): Double
    external fun getFps(): Double
    external fun consumeRumble(): Int
    external fun releaseGl()
    external fun unload()
}
