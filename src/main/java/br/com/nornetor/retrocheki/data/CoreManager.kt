/*
 * Downloads libretro core libraries into an app-private cores folder and prepares ROM paths for
 * them. ensureCoreInstalled fetches a zip from the nightly buildbot, writes its first .so entry to
 * a .tmp file and then moves it into place. Both the early return and isCoreInstalled treat any
 * file larger than 100,000 bytes as installed. prepareRomPath unpacks a zipped ROM into the cache
 * only for systems that ask for extraction. Both suspend functions do their network and file work
 * on Dispatchers.IO.
 */
package br.com.nornetor.retrocheki.data

import android.content.Context
import br.com.nornetor.retrocheki.model.ConsoleSystem
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CoreManager {
    private const val BASE_URL = "https://buildbot.libretro.com/nightly/android/latest/arm64-v8a"

    /**
     * mkdirs runs on every call, so callers always get a path whose directory has been created if
     * possible.
     */
    fun coresDir(context: Context): File = File(context.filesDir, "cores").apply { mkdirs() }

    fun coreFile(context: Context, system: ConsoleSystem): File =
        File(coresDir(context), system.coreFileName)

    fun isCoreInstalled(context: Context, system: ConsoleSystem): Boolean {
        val file = coreFile(context, system)
        // A file of 100,000 bytes or less, such as a truncated 50 KB download, counts as not
        // installed.
        return file.exists() && file.length() > 100_000
    }

    /**
     * Exceptions are caught and returned as Result.failure rather than thrown. onStatus is invoked
     * on the IO dispatcher, so a caller that updates UI must switch threads itself.
     */
    suspend fun ensureCoreInstalled(
        context: Context,
        system: ConsoleSystem,
        onStatus: (String) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        val target = coreFile(context, system)
        if (target.exists() && target.length() > 100_000) return@withContext Result.success(target)

        return@withContext try {
            onStatus("Baixando núcleo ${system.shortName}...")
            // For example, a coreFileName of "x.so" is requested as BASE_URL/x.so.zip.
            val zipUrl = "$BASE_URL/${system.coreFileName}.zip"
            val conn = URL(zipUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            // Any status outside 200..299 fails with that code, and nothing is written to disk.
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return@withContext Result.failure(IllegalStateException("HTTP ${conn.responseCode}"))
            }
            onStatus("Instalando núcleo ${system.shortName}...")
            val tmp = File(coresDir(context), "${system.coreFileName}.tmp")
            // Only the first .so entry of the archive is written out
            ZipInputStream(BufferedInputStream(conn.inputStream)).use { zis ->
                var entry = zis.nextEntry
                var found = false
                while (entry != null) {
                    if (!entry.isDirectory && entry.name.endsWith(".so")) {
                        FileOutputStream(tmp).use { out -> zis.copyTo(out) }
                        found = true
                        break
                    }
                    entry = zis.nextEntry
                }
                // When no .so entry exists, the result is a failure and no .tmp file is created.
                if (!found) return@withContext Result.failure(IllegalStateException("Arquivo .so não encontrado no ZIP"))
            }
            tmp.setExecutable(true, true)
            // The old target is deleted first so the rename can take its name. Both files are
            // marked executable for the owner only.
            if (target.exists()) target.delete()
            tmp.renameTo(target)
            target.setExecutable(true, true)
            Result.success(target)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Unpacks the first file of a zipped ROM into a cache folder named after the zip when the core
    // needs it, reusing a non-empty earlier copy; the copy goes through a .tmp file renamed at the
    // end, so an interrupted extraction is never reused
    suspend fun prepareRomPath(context: Context, romPath: String, system: ConsoleSystem): String =
        withContext(Dispatchers.IO) {
            val input = File(romPath)
            // Non-zip files are passed through unchanged; the extension check ignores case, so
            // "Game.ZIP" is extracted.
            if (!system.extractZipForCore || !input.extension.equals("zip", ignoreCase = true)) {
                return@withContext romPath
            }
            // The folder is named after the zip, so "mario.zip" unpacks into extracted_roms/mario.
            val outDir = File(context.cacheDir, "extracted_roms/${input.nameWithoutExtension}").apply { mkdirs() }
            ZipInputStream(BufferedInputStream(FileInputStream(input))).use { zis ->
                val firstFile = generateSequence { zis.nextEntry }.firstOrNull { !it.isDirectory }
                    ?: return@withContext romPath
                // Taking File(name).name drops any folders in the entry name, so "roms/a.nes" is
                // written as outDir/a.nes.
                val out = File(outDir, File(firstFile.name).name)
                if (!out.exists() || out.length() == 0L) {
                    val tmp = File(outDir, "${out.name}.tmp")
                    FileOutputStream(tmp).use { fos -> zis.copyTo(fos) }
                    tmp.renameTo(out)
                }
                // The same absolute path is returned whether the file was just written or reused.
                out.absolutePath
            }
        }
}
