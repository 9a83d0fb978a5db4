/*
 * Holds one library game: its system, its ROM location and any local or remote artwork.
 */
package br.com.nornetor.retrocheki.model

import java.io.File

/**
 * A null local file means that media is absent; remoteCoverUrl is never null.
 */
data class GameItem(
    val id: String,
    val title: String,
    val fileName: String,
    val romPath: String,
    val system: ConsoleSystem,
    val localCoverFile: File?,
    val localVideoFile: File?,
    val remoteCoverUrl: String
)
