/*
 * Exercises the data rules under the screens directly: LibraryScanner titles and cover and video
 * lookup, unpacking by CoreManager.prepareRomPath, id fallbacks in ViewMode and ConsoleSystem,
 * DeviceAdvisor levels by device tier, and key and axis mapping in GamepadMapper. The scanner
 * tests start from Fixtures.library, add files with the file helper and scan again. The other
 * tests call functions with literal inputs and compare the results.
 */
package br.com.nornetor.retrocheki

import android.view.KeyEvent
import br.com.nornetor.retrocheki.data.DeviceAdvisor
import br.com.nornetor.retrocheki.data.DeviceProfile
import br.com.nornetor.retrocheki.data.LibraryScanner
import br.com.nornetor.retrocheki.data.PerformanceLevel
import br.com.nornetor.retrocheki.data.ViewMode
import br.com.nornetor.retrocheki.emu.GamepadMapper
import br.com.nornetor.retrocheki.model.ConsoleSystem
import br.com.nornetor.retrocheki.data.CoreManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Creates the parent folders and writes size zero bytes. A size of 0 leaves an empty file,
     * which the cover test uses.
     */
    private fun file(roms: File, path: String, size: Int = 10) =
        File(roms, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

    @Test
    fun titlesDropTagsNameArcadeSetsAndSkipSystemFiles() {
        val roms = Fixtures.library(tmp.root)
        // A name that is only a tag stays as it is instead of becoming empty. notes.txt and
        // gamelist.xml are not kept as games.
        file(roms, "SNES/(Demo).sfc")
        file(roms, "SNES/notes.txt")
        file(roms, "Arcade_FBNeo/MSLUGX.zip")
        file(roms, "Arcade_FBNeo/unknownset.zip")
        file(roms, "Arcade_FBNeo/gamelist.xml")
        val library = LibraryScanner.scanAll()
        // The SNES list is in title order, and "(" sorts before letters.
        assertEquals(listOf("(Demo)", "Chrono Trigger", "Super Mario World"), library[ConsoleSystem.SNES]!!.map { it.title })
        // Known set names map to full titles, and an unknown set keeps its file name. This order
        // is not alphabetical by title; it matches the file names compared without case.
        assertEquals(listOf("The King of Fighters '98", "Metal Slug X", "unknownset"), library[ConsoleSystem.NEOGEO]!!.map { it.title })
        // Mario is at index 2 because "(Demo)" now sorts first.
        val mario = library[ConsoleSystem.SNES]!![2]
        assertEquals("snes:Super Mario World (USA) (Rev 1)", mario.id)
        // The URL puts the console's folder name and the full ROM file name in percent-encoded
        // form, so spaces become %20 and parentheses %28 and %29.
        assertEquals(
            "https://thumbnails.libretro.com/Nintendo%20-%20Super%20Nintendo%20Entertainment%20System/Named_Boxarts/Super%20Mario%20World%20%28USA%29%20%28Rev%201%29.png",
            mario.remoteCoverUrl,
        )
    }

    @Test
    fun coversPreferRomNamePngThenJpgThenTitleAndSkipEmptyFiles() {
        val roms = Fixtures.library(tmp.root)
        val capas = "Capas/SNES"
        file(roms, "$capas/Super Mario World.png")
        // Each call scans again, so every file added since is seen. Mario is at index 1 here
        // because this test adds no "(Demo)".
        fun cover() = LibraryScanner.scanAll()[ConsoleSystem.SNES]!![1].localCoverFile?.name
        // With only a title-named png present, that png is used.
        assertEquals("Super Mario World.png", cover())
        file(roms, "$capas/Super Mario World (USA) (Rev 1).jpg")
        // A jpg named after the full ROM file wins over the title-named png.
        assertEquals("Super Mario World (USA) (Rev 1).jpg", cover())
        file(roms, "$capas/Super Mario World (USA) (Rev 1).png", size = 0)
        // A zero-byte png with the ROM's name is skipped, so the jpg still wins.
        assertEquals("Super Mario World (USA) (Rev 1).jpg", cover())
        file(roms, "$capas/Super Mario World (USA) (Rev 1).png")
        // Once that png has content, it ranks above the jpg.
        assertEquals("Super Mario World (USA) (Rev 1).png", cover())
        // Videos live under ROMs/Videos/<console> with "-video" after the ROM name.
        file(roms, "Videos/SNES/Super Mario World (USA) (Rev 1)-video.mp4")
        assertEquals("Super Mario World (USA) (Rev 1)-video.mp4", LibraryScanner.scanAll()[ConsoleSystem.SNES]!![1].localVideoFile?.name)
        // Nothing under Capas matches the PS1 game, so its cover is null.
        assertNull(LibraryScanner.scanAll()[ConsoleSystem.PS1]!![0].localCoverFile)
    }

    @Test
    fun onlyZippedSnesRomsAreUnpackedForTheCore() {
        // The entry sits in a subfolder, so the test also checks which name the extracted file
        // keeps.
        fun zipped(name: String, rom: ByteArray) = File(tmp.root, name).apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("dir/Chrono Trigger (USA).sfc")); it.write(rom) }
        }
        // prepareRomPath is a suspend function, so each call runs inside runBlocking.
        fun unpack(zip: File) = File(runBlocking { CoreManager.prepareRomPath(Fixtures.app, zip.path, ConsoleSystem.SNES) })
        val rom = Random(1).nextBytes(4000)
        val zip = zipped("Chrono Trigger (USA).zip", rom)
        val whole = zip.readBytes()
        // An extraction cut off midway is not reused once the whole zip is there
        zip.writeBytes(whole.copyOf(whole.size / 2))
        assertTrue(runCatching { unpack(zip) }.isFailure)
        zip.writeBytes(whole)
        val unpacked = unpack(zip)
        assertArrayEquals(rom, unpacked.readBytes())
        // Extraction goes to cacheDir/extracted_roms/<zip name without extension>/<entry file
        // name>, dropping the entry's dir/ prefix.
        assertEquals(File(Fixtures.app.cacheDir, "extracted_roms/Chrono Trigger (USA)/Chrono Trigger (USA).sfc"), unpacked)
        // Another zip holding a file of the same name gets its own copy
        assertArrayEquals(ByteArray(64) { 3 }, unpack(zipped("Chrono Trigger (Japan).zip", ByteArray(64) { 3 })).readBytes())
        // For NEOGEO the zip path comes back unchanged.
        assertEquals(zip.path, runBlocking { CoreManager.prepareRomPath(Fixtures.app, zip.path, ConsoleSystem.NEOGEO) })
    }

    @Test
    fun unknownIdsFallBack() {
        // Unknown and null view ids fall back to GRID. "psx" maps to PS1, and an unknown system id
        // falls back to SNES.
        assertEquals(ViewMode.CAROUSEL, ViewMode.fromId("carousel"))
        assertEquals(ViewMode.GRID, ViewMode.fromId(null))
        assertEquals(ViewMode.GRID, ViewMode.fromId("wall"))
        assertEquals(ConsoleSystem.PS1, ConsoleSystem.fromId("psx"))
        assertEquals(ConsoleSystem.SNES, ConsoleSystem.fromId("gba"))
    }

    @Test
    fun entryDevicesSlowDownOnlyPspAndDreamcast() {
        // Only the fourth argument changes. Tier 1 drops PSP and Dreamcast to MODERADO and leaves
        // PS1 at FLUIDO, and tiers 2 and 3 give FLUIDO.
        fun profile(tier: Int) = DeviceProfile("Phone", 8, 4.0, tier, "")
        assertEquals(PerformanceLevel.MODERADO, DeviceAdvisor.evaluate(ConsoleSystem.PSP, profile(1)))
        assertEquals(PerformanceLevel.MODERADO, DeviceAdvisor.evaluate(ConsoleSystem.DREAMCAST, profile(1)))
        assertEquals(PerformanceLevel.FLUIDO, DeviceAdvisor.evaluate(ConsoleSystem.PS1, profile(1)))
        assertEquals(PerformanceLevel.FLUIDO, DeviceAdvisor.evaluate(ConsoleSystem.PSP, profile(2)))
        assertEquals(PerformanceLevel.FLUIDO, DeviceAdvisor.evaluate(ConsoleSystem.DREAMCAST, profile(3)))
    }

    @Test
    fun gamepadKeysCrossFaceButtonsAndSticksHaveADeadZone() {
        // The face buttons cross over: Android's A maps to BTN_B and Y to BTN_X.
        assertEquals(GamepadMapper.BTN_B, GamepadMapper.mapKeyCode(KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(GamepadMapper.BTN_X, GamepadMapper.mapKeyCode(KeyEvent.KEYCODE_BUTTON_Y))
        assertEquals(GamepadMapper.BTN_START, GamepadMapper.mapKeyCode(KeyEvent.KEYCODE_BUTTON_START))
        assertEquals(GamepadMapper.BTN_LEFT, GamepadMapper.mapKeyCode(KeyEvent.KEYCODE_DPAD_LEFT))
        // A key with no mapping returns null instead of a button.
        assertNull(GamepadMapper.mapKeyCode(KeyEvent.KEYCODE_VOLUME_UP))
        // 0.1 falls inside the dead zone and gives 0. 0.5 scales to 16383, which is 0.5 × 32767
        // with the fraction dropped, so values past the dead zone are not rescaled. -3 is held to
        // -32767.
        assertEquals(0.toShort(), GamepadMapper.axisToShort(0.1f))
        assertEquals(16383.toShort(), GamepadMapper.axisToShort(0.5f))
        assertEquals((-32767).toShort(), GamepadMapper.axisToShort(-3f))
    }
}
