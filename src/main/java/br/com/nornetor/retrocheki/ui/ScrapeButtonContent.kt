/*
 * Row content for the cover-scrape button: an icon, a gap and a label whose text depends on the
 * scraping flag. Icon and text share one hard-coded dark colour.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ScrapeButtonContent(scraping: MutableState<Boolean>) {
    // The same colour literal appears on the text, so both must change together to stay matched.
    Icon(Icons.Rounded.ImageSearch, null, tint = Color(0xFF090D16))
    Spacer(Modifier.width(8.dp))
    // Reading scraping.value here subscribes this composable to the flag, so the label recomposes
    // when scraping starts or ends.
    Text(
        if (scraping.value) "Buscando capas..." else "Buscar capas faltantes",
        color = Color(0xFF090D16),
        fontWeight = FontWeight.Bold
    )
}
