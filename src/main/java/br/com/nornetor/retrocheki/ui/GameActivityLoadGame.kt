/*
 * Loads the emulator core with the BIOS and saves directories, then loads the prepared ROM.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.data.LibraryScanner
import br.com.nornetor.retrocheki.emu.RetroNative
import java.io.File

/**
 * The && short-circuits, so loadGame runs only after loadCore returns true.
 */
internal fun loadCoreAndGame(coreFile: File, savesDir: File, preparedRom: String): Boolean =
    RetroNative.loadCore(coreFile.absolutePath, LibraryScanner.biosDir().absolutePath, savesDir.absolutePath) &&
            RetroNative.loadGame(preparedRom)
