/*
 * Holds every argument of one gameScreen call so that the Compose runtime can re-run that call
 * later. Each run receives a fresh Composer and an Int. The captured changed and defaults flags
 * are passed unchanged every time.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.runtime.Composer

// Calls gameScreen again with the captured arguments and the given composer.
class GameScreenUpdateLambda(val activity: GameActivity, val title: String, val menuOpen: Boolean, val statusText: String, val fillScreen: Boolean, val smoothFilter: Boolean, val controlsVisible: Boolean, val loaded: Boolean, val controlsScale: Float, val controlsOpacity: Float, val onScaleChange: (Any?) -> Unit, val onOpacityChange: (Any?) -> Unit, val onMenu: () -> Unit, val onResume: () -> Unit, val onSave: () -> Unit, val onLoad: () -> Unit, val onToggleAspect: () -> Unit, val onToggleSmooth: () -> Unit, val onReset: () -> Unit, val onExit: () -> Unit, val changed: Int, val defaults: Int) : Function2<Any?, Any?, Any> {
    /**
     * p1 must be a Composer and p2 an Int, because the casts throw a ClassCastException for any
     * other types.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        return activity.gameScreen(this.title, this.menuOpen, this.statusText, this.fillScreen, this.smoothFilter, this.controlsVisible, this.loaded, this.controlsScale, this.controlsOpacity, this.onScaleChange, this.onOpacityChange, this.onMenu, this.onResume, this.onSave, this.onLoad, this.onToggleAspect, this.onToggleSmooth, this.onReset, this.onExit, this.changed, this.defaults, p1 as Composer, p2 as Int)
    }
}
