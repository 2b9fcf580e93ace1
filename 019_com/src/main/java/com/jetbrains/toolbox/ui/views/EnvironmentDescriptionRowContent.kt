/*
 * Fills a row with two links, More info and Reconnect, and forwards each click to a callback given
 * at construction.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Link

private class EnvironmentDescriptionRowContent(
    private val i18n: I18n,
    private val onShowMoreInfoRequest: () -> Unit,
    private val onRestartRequest: () -> Unit
) : @Composable RowScope.() -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        // This callback is wrapped in a lambda, while Reconnect passes its callback directly. Both
        // run with no arguments.
        Link(i18n.tr("More info"), onClick = { onShowMoreInfoRequest() })
        Link(i18n.tr("Reconnect"), onClick = onRestartRequest)
    }
}
