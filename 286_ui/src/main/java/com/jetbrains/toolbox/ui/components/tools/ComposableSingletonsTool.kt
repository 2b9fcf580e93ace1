/*
 * Keeps four composable lambdas in object fields, so each is built once and every caller reuses
 * the same instance. Two draw icons; the other two show text translated through LocalI18n, which
 * is read when they compose.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.dragAndDrop.DragUp as dragUp
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.theme.CrystalPalette

object `ComposableSingletons$ToolKt` {
    internal val `lambda$_1736816541`: @Composable () -> Unit = {
        Icon(
            key = GenericImageKeys.error,
            size = 2.unit,
            color = CrystalPalette.Statuses.red.current,
            descriptionOffset = 3.unit,
        )
    }

    /**
     * Tint comes from LocalContentColor, so the icon follows the content color of whatever
     * encloses it, while the caller controls layout through the passed modifier.
     */
    internal val `lambda$_721146395`: @Composable (Modifier) -> Unit = { modifier ->
        Icon(
            key = JetBrainsImageKeys.aiAssistant,
            modifier = modifier,
            color = LocalContentColor.current,
        )
    }

    /**
     * The hint pairs the drag-up gesture with the Down key under a translated "Reorder" label.
     */
    internal val `lambda$129888484`: @Composable () -> Unit = {
        HotkeyTooltip(
            LocalI18n.current.tr("Reorder"),
            hotkeys = arrayOf(
                dragUp,
                Hotkey(InputKey.Down),
            ),
        )
    }

    internal val `lambda$_831791984`: @Composable () -> Unit = {
        Text(text = LocalI18n.current.tr("Opening…"))
    }
}
