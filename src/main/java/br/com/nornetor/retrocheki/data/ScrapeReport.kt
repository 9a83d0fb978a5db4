/*
 * Holds the counts that sum up one cover-scraping run.
 */
package br.com.nornetor.retrocheki.data

data class ScrapeReport(
    val totalChecked: Int,
    val alreadyHadCover: Int,
    val downloadedNow: Int,
    val notFound: Int
)
