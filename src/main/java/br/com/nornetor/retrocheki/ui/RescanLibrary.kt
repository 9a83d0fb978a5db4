/*
 * Wraps LibraryScanner.scanAll as a suspend call, so it must run inside a coroutine; the grouping
 * by system comes from the scanner itself.
 */
package br.com.nornetor.retrocheki.ui

import br.com.nornetor.retrocheki.data.LibraryScanner
import br.com.nornetor.retrocheki.model.ConsoleSystem
import br.com.nornetor.retrocheki.model.GameItem

/** Scans the library again and returns the games grouped by system. */
internal suspend fun rescanLibrary(): Map<ConsoleSystem, List<GameItem>> {
    return LibraryScanner.scanAll()
}
