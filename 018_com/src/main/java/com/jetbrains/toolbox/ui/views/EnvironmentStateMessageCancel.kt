/*
 * Shows one localized "Cancel" link whose click handler is built from the whole action list.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.ActionModel
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Link

class EnvironmentStateMessageCancel(private val i18n: I18n, private val actions: List<ActionModel>) {

    @Composable
	operator fun invoke(rowScope: RowScope) {
        // The handler is remembered against the list and rebuilt only when the list no longer
        // equals the previous one.
        Link(i18n.tr("Cancel"), onClick = remember(actions) { EnvironmentStateMessageCancelClick(actions) })
    }
}
