package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Link

/**
 * Row content of the environment description: [org.jetbrains.crystal.Link]s
 * to show more info or to reconnect.
 */
internal fun ComposableTrailingRowContent(
    i18n: I18n,
    onShowMoreInfoRequest: () -> Unit,
    onRestartRequest: () -> Unit
): @Composable RowScope.() -> Unit {
    // The callbacks are captured here, not invoked; each runs only when its own link is clicked.
    return {
        Link(i18n.tr("More info")) { onShowMoreInfoRequest() }

        Link(i18n.tr("Reconnect"), onClick = onRestartRequest)
    }
}
