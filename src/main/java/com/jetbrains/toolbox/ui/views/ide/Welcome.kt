/*
 * Builds the welcome screen for one installed tool from a WelcomeScreenModel. The screen stacks a
 * header card, project actions and a project list. The header shows the tool's icon, name and
 * version, an optional Update button and an overflow menu. The card and the menu each collect
 * model.state, so a new state value recomposes them with the current icon, version and update or
 * downgrade offers. Most actions call methods on the model; only "Back" uses the navigator.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewHeadless
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun Welcome(model: WelcomeScreenModel) {
    GatewayViewHeadless {
        // The children are emitted in this order, so the tool card sits above the project actions
        // and the list.
        VerticalZebra(1.unit) {
            ToolCard(model)
            ProjectActions(model)
            ProjectsList(model)
        }
    }
}

@Composable
fun ToolCard(model: WelcomeScreenModel) {
    val i18n = LocalI18n.current
    // Collecting the state flow here means each new state value recomposes the card.
    val state by model.state.collectAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.unit, top = 2.5.unit, end = 0.25.unit, bottom = 2.5.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The icon may be null, but requiredSize still reserves the 4.75-unit box, so the name
        // column starts at the same offset either way.
        Image(
            state.icon?.image,
            modifier = Modifier.requiredSize(4.75.unit)
        )
        Spacer(modifier = Modifier.width(1.5.unit))
        // weight(1f) gives the text column all remaining row width, which pushes the Update button
        // and the menu to the right end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = state.toolName,
                fontSize = 20.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.SemiBold
            )

            Text(
                text = state.toolVersion,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.width(1.5.unit))

        // The button and its 0.5-unit spacer appear only when an update exists. Otherwise the menu
        // follows the 1.5-unit spacer directly.
        if (state.toolUpdate != null) {
            Button(
                i18n.tr("Update"),
                Modifier,
                state.canBeUpdated,
                true,
                onClick = model::update
            )
            Spacer(modifier = Modifier.width(0.5.unit))
        }

        ToolMenu(model)
    }
}

@Composable
private fun ToolMenu(model: WelcomeScreenModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val state by model.state.collectAsState()
    // The entries show in insertion order, and the separators split them into navigation, IDE
    // tools, info and version actions.
    val menuEntries = buildList {
        add(MenuItem("Back", onClick = { navigator.back() }))
        add(MenuSeparator())
        add(MenuItem(i18n.tr("Customize IDE"), onClick = model::customizeIde))
        add(MenuItem(i18n.tr("Plugins"), onClick = model::plugins))
        add(MenuItem(i18n.tr("Learn"), onClick = model::learn))
        add(MenuSeparator())
        add(MenuItem(i18n.tr("Settings"), onClick = model::settings))
        add(MenuItem(i18n.tr("What's new"), onClick = model::whatsNew))
        add(MenuItem(i18n.tr("Other versions"), onClick = model::otherVersions))
        add(MenuSeparator())

        // The update and skip items appear only when an update exists, and both fill {{version}}
        // from its build version name.
        state.toolUpdate?.let { update ->
            add(MenuItem(i18n.tr("Update to {{version}}", "version" to update.build.version.name), onClick = model::update))
            add(MenuItem(i18n.tr("Skip {{version}}", "version" to update.build.version.name), onClick = model::skipUpdate))
        }

        // The downgrade item appears only when state.toolDowngrade is set.
        state.toolDowngrade?.let { downgrade ->
            add(MenuItem(i18n.tr("Downgrade to {{version}}", "version" to downgrade.build.version.name),
                onClick = model::downgrade
            ))
        }

        // Uninstall is always the last entry and is flagged unsafe.
        add(MenuItem(i18n.tr("Uninstall…"), unsafe = true, onClick = model::uninstall))
    }
    Menu(menuEntries) {}
}
