/*
 * Installs the core for one system through CoreManager, exposing which system is busy and the
 * latest status text, then bumps a tick so observers re-check installed cores.
 */
package br.com.nornetor.retrocheki.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.nornetor.retrocheki.data.CoreManager
import br.com.nornetor.retrocheki.model.ConsoleSystem

/** Installs the core for a system and bumps the core tick. */
internal suspend fun installCore(
    sys: ConsoleSystem,
    context: Context,
    downloadingCoreId: MutableState<String?>,
    coreStatusMsg: MutableState<String>,
    coreTick: MutableIntState
) {
    downloadingCoreId.value = sys.id
    // Each status string overwrites the previous one; only the latest is kept.
    CoreManager.ensureCoreInstalled(context, sys) { coreStatusMsg.value = it }
    coreTick.intValue++
    downloadingCoreId.value = null
}
