/*
 * Finds ROM files in a "ROMs" folder on external storage and builds a sorted list of GameItem
 * records for each ConsoleSystem. scanAll does the work: for each system it lists that system's
 * folder, filters the files by extension and a skip list, and derives a display title. It then
 * looks for local cover and video files under "Capas" and "Videos" and builds a remote cover URL
 * through buildHttpsCoverUrl and sanitizeThumbName. The object keeps no mutable state, so every
 * call reads the file system again.
 */
package br.com.nornetor.retrocheki.data

import android.os.Environment
import br.com.nornetor.retrocheki.model.ConsoleSystem
import br.com.nornetor.retrocheki.model.GameItem
import java.io.File
import java.net.URLEncoder

object LibraryScanner {
    fun romsRoot(): File = File(Environment.getExternalStorageDirectory(), "ROMs")
    fun biosDir(): File = File(romsRoot(), "BIOS")

    /**
     * Keys are lowercase ROM base names, and lookups lowercase the file name first, so "KOF97.zip"
     * and "kof97.zip" get the same title.
     */
    private val neogeoNames = mapOf(
        "kof97" to "The King of Fighters '97",
        "kof98" to "The King of Fighters '98",
        "kof99" to "The King of Fighters '99",
        "kof2000" to "The King of Fighters 2000",
        "kof2002" to "The King of Fighters 2002",
        "garou" to "Garou - Mark of the Wolves",
        "svc" to "SNK vs. Capcom - SVC Chaos",
        "samsho2" to "Samurai Shodown II",
        "samsho4" to "Samurai Shodown IV",
        "rbff2" to "Real Bout Fatal Fury 2",
        "neodrift" to "Neo Drift Out",
        "overtop" to "Over Top",
        "mslugx" to "Metal Slug X",
    )

    /**
     * These are compared against the lowercased full file name, so they are excluded in any letter
     * case, even when their extension is in a system's list.
     */
    private val skipFiles = setOf("neogeo.zip", "gamelist.xml")

    /** Capa remota (Libretro Named_Boxarts) */
    fun buildHttpsCoverUrl(system: ConsoleSystem, rawBaseName: String): String {
        val encodedDir = URLEncoder.encode(system.libretroThumbDir, "UTF-8")
        // URLEncoder uses form encoding, which turns a space into "+", so this converts it to
        // "%20" for a URL path, e.g. "A B" becomes "A%20B"; a literal "+" was already encoded as
        // "%2B" and is untouched.
        val dir = encodedDir.replace("+", "%20")
        // This uses the raw base name rather than the derived title, so tags in parentheses stay
        // in the remote file name.
        val file = URLEncoder.encode(sanitizeThumbName(rawBaseName), "UTF-8").replace("+", "%20")
        return "https://thumbnails.libretro.com/$dir/Named_Boxarts/$file.png"
    }

    /**
     * Each of & * / : ` < > ? \ | " becomes an underscore, e.g. "A/B: C" becomes "A_B_ C".
     */
    fun sanitizeThumbName(name: String): String =
        name.replace(Regex("[&*/:`<>?\\\\|\"]"), "_")

    fun scanAll(): Map<ConsoleSystem, List<GameItem>> {
        val root = romsRoot()
        val capas = File(root, "Capas")
        val videos = File(root, "Videos")

        return ConsoleSystem.entries.associateWith { system ->
            val dir = File(root, system.romDirName)
            // listFiles gives null for a missing or unreadable folder, which becomes an empty
            // list, so every system still gets a map entry.
            val files = dir.listFiles()
                ?.filter { it.isFile && it.name.lowercase() !in skipFiles && it.extension.lowercase() in system.extensions }
                ?.sortedBy { it.name.lowercase() }
                ?: emptyList()

            files.map { rom ->
                val nameNoExt = rom.nameWithoutExtension
                val title = if (system == ConsoleSystem.NEOGEO) {
                    neogeoNames[nameNoExt.lowercase()] ?: nameNoExt
                } else {
                    // Removes every parenthesized group and the spaces before it, e.g. "Sonic
                    // (USA) (Rev 1)" becomes "Sonic"; a name like "(Demo)" would end up empty, so
                    // the base name is kept.
                    nameNoExt.replace(Regex("\\s*\\([^)]*\\)"), "").trim().ifEmpty { nameNoExt }
                }

                // Prioridade: nome do ROM (.png, .jpg) > título sanitizado (.png)
                val candidates = listOf(
                    File(File(capas, system.coverDirName), "$nameNoExt.png"),
                    File(File(capas, system.coverDirName), "$nameNoExt.jpg"),
                    File(File(capas, system.coverDirName), "${sanitizeThumbName(title)}.png"),
                )
                // Zero-length files are skipped, so an empty file falls through to the next
                // candidate; the value is null when no candidate qualifies.
                val localCover = candidates.firstOrNull { it.exists() && it.length() > 0 }

                val videoCandidates = listOf(
                    File(File(videos, system.coverDirName), "$nameNoExt.mp4"),
                    File(File(videos, system.coverDirName), "$nameNoExt-video.mp4"),
                )
                val localVideo = videoCandidates.firstOrNull { it.exists() && it.length() > 0 }

                GameItem(
                    id = "${system.id}:$nameNoExt",
                    title = title,
                    fileName = rom.name,
                    romPath = rom.absolutePath,
                    system = system,
                    localCoverFile = localCover,
                    localVideoFile = localVideo,
                    remoteCoverUrl = buildHttpsCoverUrl(system, nameNoExt),
                )
            }
        }
    }
}
