/*
 * The settings panel drawn over the home screen: one tab per SettingsTab entry (theme store,
 * covers and cores, video and projector, controls, device). It opens on the tab the caller asks
 * for and keeps no settings of its own: every change goes out through onConfigChange, and the
 * caller saves it and passes the new config back in.
 */
package br.com.nornetor.retrocheki.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.nornetor.retrocheki.data.CatalogResult
import br.com.nornetor.retrocheki.data.CoreManager
import br.com.nornetor.retrocheki.data.DeviceAdvisor
import br.com.nornetor.retrocheki.data.DeviceProfile
import br.com.nornetor.retrocheki.data.PerformanceLevel
import br.com.nornetor.retrocheki.data.RetroChekiConfig
import br.com.nornetor.retrocheki.data.ScrapeReport
import br.com.nornetor.retrocheki.data.ThemeStoreManager
import br.com.nornetor.retrocheki.data.ViewMode
import br.com.nornetor.retrocheki.model.ConsoleSystem
import br.com.nornetor.retrocheki.model.GameItem
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Tab choice is the only local state here. Each control sends config.copy of the config passed in,
 * so a change shows on screen only after the caller passes the updated config back.
 */
@Composable
internal fun SettingsOverlay(
    tab: SettingsTab,
    config: RetroChekiConfig,
    profile: DeviceProfile,
    allGames: List<GameItem>,
    controllers: List<String>,
    accent: Color,
    onConfigChange: (RetroChekiConfig) -> Unit,
    onRescan: () -> Unit,
    onClose: () -> Unit,
) {
    // Reopening on another tab (header chips, Start) starts from that tab.
    var selectedTab by remember(tab) { mutableStateOf(tab) }
    // A nearly opaque backdrop covers the home screen, so only the overlay is visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF0070A12))
            // Swallows taps so they do not reach the home screen underneath.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
    ) {
        Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // The tab list has a fixed width; the content column takes the rest of the row.
            Column(Modifier.width(230.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Rounded.Close, contentDescription = "Fechar", tint = Color.White)
                    }
                    Text("Ajustes", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                // Tabs appear in SettingsTab declaration order. A tap only changes selectedTab,
                // nothing is saved.
                SettingsTab.entries.forEach { entry ->
                    val selected = entry == selectedTab
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) accent.copy(alpha = 0.22f) else MaterialTheme.colorScheme.surface)
                            .border(if (selected) 1.5.dp else 0.dp, if (selected) accent else Color.Transparent, RoundedCornerShape(12.dp))
                            .clickable { selectedTab = entry }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(entry.icon, null, Modifier.size(20.dp), tint = if (selected) accent else Color(0xFFA9B4C8))
                        Spacer(Modifier.width(10.dp))
                        Text(entry.label, color = Color(0xFFE2E8F0), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // The scroll state is remembered here, not per tab, so switching tabs keeps the same
            // scroll offset.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(selectedTab.label, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                when (selectedTab) {
                    // Each branch draws only the selected tab, so the other tabs' remembered state
                    // is dropped when the user switches away.
                    SettingsTab.LOJA_TEMAS -> ThemeStoreTab(config, accent, onConfigChange)
                    SettingsTab.DOWNLOADS -> DownloadsTab(allGames, accent, onRescan)
                    SettingsTab.JOGOS -> SettingsCard {
                        Text("Modo de exibição", color = Color(0xFFE2E8F0), fontSize = 14.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // One chip per ViewMode; the chip whose mode matches config.viewMode
                            // is shown as selected.
                            ViewMode.entries.forEach { mode ->
                                FilterChip(
                                    selected = config.viewMode == mode,
                                    onClick = { onConfigChange(config.copy(viewMode = mode)) },
                                    label = { Text(mode.label) },
                                )
                            }
                        }
                        SettingSwitch("Modo projetor", config.projectorMode) { onConfigChange(config.copy(projectorMode = it)) }
                        // These are the same fillScreen and smoothFilter fields that GameActivity
                        // reads at launch and toggles from its pause menu.
                        SettingSwitch("Tela cheia (16:9)", config.fillScreen) { onConfigChange(config.copy(fillScreen = it)) }
                        SettingSwitch("Imagem suave", config.smoothFilter) { onConfigChange(config.copy(smoothFilter = it)) }
                        SettingSwitch("Fundo dinâmico do tema", config.dynamicBackdrop) { onConfigChange(config.copy(dynamicBackdrop = it)) }
                        SettingSwitch("Modo quiosque", config.kioskMode) { onConfigChange(config.copy(kioskMode = it)) }
                    }
                    SettingsTab.CONTROLES -> SettingsCard {
                        Text("Controles conectados", color = Color(0xFFE2E8F0), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // With no controller names, a placeholder line replaces the empty list.
                        if (controllers.isEmpty()) {
                            Text("Nenhum controle conectado.", color = Color(0xFF94A3B8), fontSize = 13.sp)
                        }
                        controllers.forEach { Text("• $it", color = Color(0xFFCBD5E1), fontSize = 13.sp) }
                        // The fraction is shown as a rounded percent: 0.55 shows as 55%.
                        Text("Opacidade dos controles na tela: ${(config.touchOpacity * 100).roundToInt()}%", color = Color(0xFFE2E8F0), fontSize = 14.sp)
                        // Same range as the opacity slider in the game's pause menu, so both
                        // screens keep the value within 0.15 to 1.
                        Slider(config.touchOpacity, { onConfigChange(config.copy(touchOpacity = it)) }, valueRange = 0.15f..1f)
                        Text("Tamanho dos controles na tela: ${(config.touchScale * 100).roundToInt()}%", color = Color(0xFFE2E8F0), fontSize = 14.sp)
                        Slider(config.touchScale, { onConfigChange(config.copy(touchScale = it)) }, valueRange = 0.6f..1.6f)
                        SettingSwitch("Vibração", config.vibrationEnabled) { onConfigChange(config.copy(vibrationEnabled = it)) }
                        SettingSwitch("Esconder controles na tela com controle conectado", config.hideTouchWithGamepad) {
                            onConfigChange(config.copy(hideTouchWithGamepad = it))
                        }
                    }
                    SettingsTab.SISTEMA -> SettingsCard {
                        // Hardware facts from DeviceProfile, shown as they are, with RAM given to
                        // one decimal place.
                        Text(profile.modelName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Núcleos de CPU: ${profile.cpuCores}", color = Color(0xFFCBD5E1), fontSize = 13.sp)
                        Text("RAM: ${"%.1f".format(profile.ramGb)} GB", color = Color(0xFFCBD5E1), fontSize = 13.sp)
                        Text("Nível do aparelho: ${profile.tier} de 3", color = Color(0xFFCBD5E1), fontSize = 13.sp)
                        Text(profile.summary, color = Color(0xFF94A3B8), fontSize = 13.sp)
                        // Each system gets a level from DeviceAdvisor for this profile, drawn as a
                        // coloured dot and its label.
                        ConsoleSystem.entries.forEach { system ->
                            val level = DeviceAdvisor.evaluate(system, profile)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(8.dp).clip(CircleShape).background(levelColor(level)))
                                Spacer(Modifier.width(8.dp))
                                Text("${system.displayName}: ${level.label}", color = Color(0xFFE2E8F0), fontSize = 14.sp)
                            }
                        }
                        // Delegates to the caller's rescan; this tab keeps no scan state.
                        Button(onClick = onRescan, colors = ButtonDefaults.buttonColors(containerColor = accent)) {
                            Text("Reescanear biblioteca", color = Color(0xFF090D16))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ThemeStoreTab(config: RetroChekiConfig, accent: Color, onConfigChange: (RetroChekiConfig) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means the catalog is loading, which shows the "Carregando catálogo..." label.
    var catalog by remember { mutableStateOf<CatalogResult?>(null) }
    // Raising this key restarts the LaunchedEffect below and cancels any fetch still running.
    var reloadTick by remember { mutableIntStateOf(0) }
    // One shared value for all theme buttons, so every Aplicar button is disabled while any theme
    // installs.
    val downloadingThemeId = remember { mutableStateOf<String?>(null) }
    // Used as a remember key below, so isInstalled is checked again each time this value changes.
    val installedVersionTick = remember { mutableIntStateOf(0) }
    // Runs when the tab opens and again on each Atualizar, with the server URL of that moment.
    LaunchedEffect(reloadTick) {
        // Clearing first brings back the loading label while the new fetch runs.
        catalog = null
        catalog = ThemeStoreManager.fetchCatalog(config.themeServerUrl)
    }
    Text("Servidor do catálogo", color = Color(0xFF94A3B8), fontSize = 12.sp)
    // The text comes from the config, and each keystroke sends a new config out, so typing only
    // shows once the caller passes it back. A new URL is fetched only on the next Atualizar.
    BasicTextField(
        value = config.themeServerUrl,
        onValueChange = { onConfigChange(config.copy(themeServerUrl = it)) },
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
        cursorBrush = SolidColor(accent),
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Servidor do catálogo" }
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .padding(12.dp),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label the spare width and keeps the refresh control at the right
        // edge.
        Text(catalog?.sourceLabel ?: "Carregando catálogo...", color = Color(0xFF94A3B8), fontSize = 13.sp, modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { reloadTick++ }.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { RefreshButtonContent(accent) }
    }
    // Nothing is listed while the catalog is null.
    catalog?.themes?.forEach { theme ->
        val installed = remember(installedVersionTick.intValue, theme.id) { ThemeStoreManager.isInstalled(context, theme.id) }
        val active = config.activeThemeId == theme.id
        SettingsCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The swatch previews the theme: its two background colours as a gradient inside
                // an accent border.
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brush.verticalGradient(listOf(theme.bgTop, theme.bgBottom)))
                        .border(2.dp, theme.accent, RoundedCornerShape(10.dp)),
                )
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(theme.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${theme.author} • ${theme.category} • ${theme.sizeKb} KB", color = Color(0xFF94A3B8), fontSize = 12.sp)
                    Text(theme.description, color = Color(0xFFCBD5E1), fontSize = 12.sp)
                    // An active theme shows as Ativo even when it is also installed.
                    Text(
                        when {
                            active -> "Ativo"
                            installed -> "Instalado"
                            else -> "Não instalado"
                        },
                        color = if (active) accent else Color(0xFF94A3B8),
                        fontSize = 12.sp,
                    )
                }
                Button(
                    onClick = {
                        scope.launch {
                            downloadThemeAndApply(theme, context, onConfigChange, config, downloadingThemeId, installedVersionTick)
                        }
                    },
                    enabled = downloadingThemeId.value == null,
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) {
                    // Only the button of the theme being installed shows Instalando...; the rest
                    // stay disabled with their normal label.
                    Text(if (downloadingThemeId.value == theme.id) "Instalando..." else "Aplicar ${theme.name}", color = Color(0xFF090D16))
                }
            }
        }
    }
}

@Composable
private fun DownloadsTab(allGames: List<GameItem>, accent: Color, onRescan: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values live only while this tab is shown; switching tabs resets them and cancels
    // running jobs started from scope.
    val scraping = remember { mutableStateOf(false) }
    val scrapeReport = remember { mutableStateOf<ScrapeReport?>(null) }
    val scrapeProgress = remember { mutableStateOf("") }
    val downloadingCoreId = remember { mutableStateOf<String?>(null) }
    val coreStatusMsg = remember { mutableStateOf("") }
    val coreTick = remember { mutableIntStateOf(0) }
    SettingsCard {
        // Disabled while a scrape runs, so only one scrape runs at a time.
        Button(
            onClick = { scope.launch { scrapeMissingCovers(allGames, onRescan, scraping, scrapeReport, scrapeProgress) } },
            enabled = !scraping.value,
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { ScrapeButtonContent(scraping) }
        // Progress text is shown only during a scrape; the counts report replaces it when the
        // scrape ends.
        if (scraping.value) Text(scrapeProgress.value, color = Color(0xFF94A3B8), fontSize = 13.sp)
        scrapeReport.value?.let { report ->
            Text(
                "${report.totalChecked} verificados • ${report.alreadyHadCover} já tinham capa • " +
                    "${report.downloadedNow} baixadas • ${report.notFound} não encontradas",
                color = Color(0xFFE2E8F0),
                fontSize = 13.sp,
            )
        }
    }
    SettingsCard {
        Text("Motores dos consoles", color = Color(0xFFE2E8F0), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (coreStatusMsg.value.isNotEmpty()) Text(coreStatusMsg.value, color = Color(0xFF94A3B8), fontSize = 13.sp)
        ConsoleSystem.entries.forEach { system ->
            val installed = remember(coreTick.intValue) { CoreManager.isCoreInstalled(context, system) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(system.displayName, color = Color.White, fontSize = 14.sp)
                    Text(
                        "${system.coreFileName} • ${if (installed) "Instalado" else "Não instalado"}",
                        color = if (installed) Color(0xFF10B981) else Color(0xFF94A3B8),
                        fontSize = 12.sp,
                    )
                }
                Button(
                    onClick = { scope.launch { installCore(system, context, downloadingCoreId, coreStatusMsg, coreTick) } },
                    enabled = !installed && downloadingCoreId.value == null,
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) {
                    Text(
                        when {
                            // The downloading label comes first, so the system being installed
                            // shows Baixando... until the download finishes.
                            downloadingCoreId.value == system.id -> "Baixando..."
                            installed -> "Instalado"
                            else -> "Instalar ${system.shortName}"
                        },
                        color = Color(0xFF090D16),
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // Shared card used by every tab: full width, rounded, and the children spaced 8 dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** The whole row toggles, so a tap on the label flips the switch. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp).toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color(0xFFE2E8F0), fontSize = 14.sp, modifier = Modifier.weight(1f))
        // With onCheckedChange null, the Switch takes no taps of its own, so the row's toggleable
        // is the only place a change starts.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** The colour of a performance level, on the header chip and in the device tab. */
internal fun levelColor(level: PerformanceLevel): Color = when (level) {
    // FLUIDO is green, MODERADO amber and PESADO red.
    PerformanceLevel.FLUIDO -> Color(0xFF10B981)
    PerformanceLevel.MODERADO -> Color(0xFFF59E0B)
    PerformanceLevel.PESADO -> Color(0xFFEF4444)
}
