/*
 * Returns a RowScope lambda showing a Local/Remote toggle group with translated labels. It reads
 * the selection from the caller's MutableState and writes each change back, so the caller's state
 * decides which mode is shown.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem

@Composable
internal fun CreateNewServerDialogModeToggle(
    i18n: I18n,
    modeDelegate: MutableState<ServerMode>,
): @Composable RowScope.() -> Unit = {
    ToggleButtonGroup(
        values = listOf(
            ToggleButtonItem(ServerMode.Local, i18n.tr("Local")),
            ToggleButtonItem(ServerMode.Remote, i18n.tr("Remote")),
        ),
        selected = modeDelegate.value,
        onChange = { mode ->
            modeDelegate.value = mode
        },
    )
}
