/*
 * Downloads box-art PNGs for games that have no existing local cover file, and runs all network
 * and disk work on the IO dispatcher. downloadMissingCovers walks the games in order and reports
 * progress for each one. For every game without a cover it builds a target path under the ROM
 * root's "Capas" folder, then tries the addresses from buildCandidateUrls one by one until
 * tryDownloadImage succeeds. The per-game outcomes are counted and returned as a ScrapeReport, and
 * nothing is kept between calls except the fixed repository map.
 */
package br.com.nornetor.retrocheki.data

import br.com.nornetor.retrocheki.model.ConsoleSystem
import br.com.nornetor.retrocheki.model.GameItem
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Baixa, do banco de capas público do projeto Libretro Thumbnails (GitHub), as capas
 * dos jogos que chegaram sem arte própria.
 */
object CoverScraper {

    // Nome da pasta do catálogo do Libretro Thumbnails para cada console. Usado no
    // endereço: .../libretro-thumbnails/<repositório>/master/Named_Boxarts/<nome>.png
    private val githubRepoMap = mapOf(
        ConsoleSystem.SNES to "Nintendo_-_Super_Nintendo_Entertainment_System",
        ConsoleSystem.PS1 to "Sony_-_PlayStation",
        ConsoleSystem.NEOGEO to "FBNeo_-_Arcade_Games",
        ConsoleSystem.PSP to "Sony_-_PlayStation_Portable",
        ConsoleSystem.DREAMCAST to "Sega_-_Dreamcast"
    )

    /**
     * Before each game is handled, including games that are skipped, the callback receives the
     * 1-based position, the total count and the title, and it runs on the IO thread.
     */
    suspend fun downloadMissingCovers(
        games: List<GameItem>,
        onProgress: (Int, Int, String) -> Unit
    ): ScrapeReport = withContext(Dispatchers.IO) {
        var alreadyHadCover = 0
        var downloaded = 0
        var failed = 0

        games.forEachIndexed { index, game ->
            onProgress(index + 1, games.size, game.title)

            // A null localCoverFile counts as a missing cover, so that game goes on to download.
            if (game.localCoverFile?.exists() == true) {
                alreadyHadCover++
                return@forEachIndexed
            }

            // Example: a romPath ending in "Chrono Trigger (USA).sfc" is saved as
            // Capas/<coverDirName>/Chrono Trigger (USA).png.
            val romFileName = File(game.romPath).nameWithoutExtension
            val targetFile = File(
                File(LibraryScanner.romsRoot(), "Capas"),
                "${game.system.coverDirName}/$romFileName.png"
            )
            targetFile.parentFile?.mkdirs()

            // any stops at the first success, so later addresses are requested only after earlier
            // ones fail, and each game adds exactly one count.
            val success = buildCandidateUrls(game.system, romFileName, game.title)
                .any { url -> tryDownloadImage(url, targetFile) }

            if (success) downloaded++ else failed++
        }

        // Each game increments exactly one counter, so the last three values always add up to
        // games.size.
        ScrapeReport(games.size, alreadyHadCover, downloaded, failed)
    }

    /**
     * Endereços para testar, na ordem de tentativa. "Boxart" é a arte da caixa do
     * jogo.
     */
    private fun buildCandidateUrls(system: ConsoleSystem, romFileName: String, title: String): List<String> {
        val candidates = mutableListOf<String>()

        // 1) nome do arquivo da ROM
        candidates += LibraryScanner.buildHttpsCoverUrl(system, romFileName)
        // 2) título do jogo, quando difere do nome do arquivo
        if (title != romFileName) {
            candidates += LibraryScanner.buildHttpsCoverUrl(system, title)
        }
        // 3) caminho direto no repositório do projeto, usando o nome normalizado
        githubRepoMap[system]?.let { repo ->
            val safeName = LibraryScanner.sanitizeThumbName(romFileName)
            // URLEncoder uses form encoding, which turns spaces into "+". Replacing them gives
            // path encoding, so "Street Fighter" becomes "Street%20Fighter". A literal "+" in the
            // name is already "%2B" and is left alone.
            val encoded = URLEncoder.encode(safeName, "UTF-8").replace("+", "%20")
            candidates += "https://raw.githubusercontent.com/libretro-thumbnails/$repo/master/Named_Boxarts/$encoded.png"
        }

        // Removes repeated addresses, such as when the title equals the sanitized ROM name, so no
        // address is fetched twice.
        return candidates.distinct()
    }

    /**
     * Any exception, such as a malformed URL, a timeout or an I/O error, becomes false, and the
     * caller moves on to the next candidate.
     */
    private fun tryDownloadImage(urlStr: String, dst: File): Boolean = try {
        val connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 8000
            instanceFollowRedirects = true
        }
        val responseCode = connection.responseCode
        // A non-2xx status, such as 404, rejects the address without reading the body.
        if (responseCode !in 200..299) {
            connection.disconnect()
            false
        } else {
            // Baixa para um arquivo temporário e só renomeia ao final, para nunca deixar
            // um PNG pela metade no caminho da capa.
            val tmp = File(dst.parentFile, "${dst.name}.tmp")
            connection.inputStream.use { inputStream ->
                FileOutputStream(tmp).use { outputStream -> inputStream.copyTo(outputStream) }
            }
            // Descarta respostas muito pequenas (ex.: uma página de erro) antes de
            // trocar o nome do arquivo.
            if (tmp.length() > 1024L) {
                // Any previous file at the target is removed so the renamed temporary file can
                // take its place.
                if (dst.exists()) dst.delete()
                tmp.renameTo(dst)
                true
            } else {
                tmp.delete()
                false
            }
        }
    } catch (e: Exception) {
        false
    }
}
