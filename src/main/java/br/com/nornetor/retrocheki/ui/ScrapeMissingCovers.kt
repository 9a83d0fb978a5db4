/*
 * Scrapes covers for the given games while driving three UI state holders: a busy flag, the last
 * report and a progress line. The old report is cleared first, the new one published afterwards,
 * then a rescan is requested.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.runtime.MutableState
import br.com.nornetor.retrocheki.data.CoverScraper
import br.com.nornetor.retrocheki.data.ScrapeReport
import br.com.nornetor.retrocheki.model.GameItem

/** Downloads missing covers, stores the report, then rescans the library. */
internal suspend fun scrapeMissingCovers(
    allGames: List<GameItem>,
    onRescanLibrary: () -> Unit,
    scraping: MutableState<Boolean>,
    scrapeReport: MutableState<ScrapeReport?>,
    scrapeProgress: MutableState<String>
) {
    scraping.value = true
    scrapeReport.value = null
    // The callback runs per game; with i=3, total=40 and title T it shows "Verificando 3/40: T".
    val report = CoverScraper.downloadMissingCovers(
        allGames,
        { i, total, title ->
            scrapeProgress.value = "Verificando $i/$total: $title"
        }
    )
    scrapeReport.value = report
    scraping.value = false
    // Runs after scraping is cleared, so the library is read again with any covers just saved.
    onRescanLibrary()
}
