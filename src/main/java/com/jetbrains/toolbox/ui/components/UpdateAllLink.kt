package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.UpdateAll
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.hotkeys.BoxWithHotkey

/**
 * The "Update all" link, also reached by its hotkey; [onRequest] learns which of the two was used.
 */
@Composable
fun UpdateAllLink(onRequest: (FusEnums.UIGenerator) -> Unit) {
    val text = LocalI18n.current.tr("Update all")
    BoxWithHotkey(UpdateAll, text, action = { onRequest(FusEnums.UIGenerator.HOTKEY) }) {
        Link(text, onClick = { onRequest(FusEnums.UIGenerator.MOUSE) })
    }
}
