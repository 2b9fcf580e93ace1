/*
 * Puts the link button content inside a box bound to the update-Toolbox hotkey, so the hotkey and
 * a click both run the same onClick.
 */
package views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.i18n.tra

import org.jetbrains.crystal.BoxWithHotkey
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox as updateToolbox

import org.xnap.commons.i18n.I18n

/**
 * Label table from unpackStrings: entry 2 is the tooltip message, and entries 0 and 1 form a Pair
 * argument for tra.
 */
private val updateShortcutLabels = unpackStrings(
        "",
        7, 116, 0xf, intArrayOf(44, 115, 84, 114, 65, 63, 15)
)

@Composable
fun UpdateShortcut(i18n: I18n, onClick: () -> Unit, selfUpdates: UpdateInfo) {
    BoxWithHotkey(
        hotkeyDescriptor = updateToolbox,
        hotkeyTooltipText = i18n.tra(updateShortcutLabels[2], updateShortcutLabels[0] to updateShortcutLabels[1]),
        hotkeyHandler = onClick
    ) { LinkButtonContent(i18n, selfUpdates, onClick) }
}
