/*
 * Forwards GLSurfaceView renderer callbacks on the GL thread to RetroNative, which handles surface
 * creation, resizing and the drawing of each frame.
 */
package br.com.nornetor.retrocheki.ui

import android.opengl.GLSurfaceView
import br.com.nornetor.retrocheki.emu.RetroNative
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class GameScreenRenderer(private val activity: GameActivity) : GLSurfaceView.Renderer {
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        RetroNative.onSurfaceCreated()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        RetroNative.onSurfaceChanged(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Both activity flags are read again on every frame, so a toggle shows up on the next
        // frame.
        RetroNative.renderFrame(activity.fillScreen, activity.smoothFilter)
    }
}
