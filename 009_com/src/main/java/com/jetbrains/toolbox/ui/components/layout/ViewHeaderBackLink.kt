/*
 * Renders the navigator's localized back label as a link that calls navigator.back() when clicked,
 * showing a 12dp expand icon shifted 6dp right and turned to point back.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.navigation.Navigator
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Expand

/**
 * ViewHeaderBackHotkey shows this link inside its hotkey box, so the link and the hotkey share one
 * label.
 */
@Composable
internal fun ViewHeaderBackLink(navigator: Navigator, i18n: I18n) {
    // The 15dp start padding sets the link in from the header's left edge.
    Link(
        navigator.backLabel.localize(i18n),
        Modifier.padding(start = 15.dp),
        onClick = {
            navigator.back()
        },
        icon = Icon.Expand,
        iconSize = 12.dp,
        // the expand icon is turned around so it points back
        iconModifier = Modifier.offset(6.dp, 0.dp).rotate(-180.0f)
    )
}
