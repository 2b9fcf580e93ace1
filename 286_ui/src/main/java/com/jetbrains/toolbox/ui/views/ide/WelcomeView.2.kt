/*
 * Renders the header row of a tool's welcome screen: the icon, name and version, an optional
 * update button and an overflow menu. ToolCard lays out the row from a WelcomeScreenViewState and
 * hands the same model and state to ToolMenu, which builds the menu entries. Menu actions go to
 * WelcomeScreenModel method references, except Back, which uses the navigator. The functions keep
 * no state of their own, so each recomposition reflects whatever state the caller passes in.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import com.jetbrains.toolbox.viewmodel.WelcomeScreenViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.HSpacer

@Composable
internal fun ToolCard(
    model: WelcomeScreenModel,
    state: WelcomeScreenViewState,
) {
    val i18n = LocalI18n.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 2.unit,
                top = 2.5.unit,
                end = 0.25.unit,
                bottom = 2.5.unit
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val icon = state.icon
        // When state.icon is null, the painter is null but the fixed required size still reserves
        // the slot, so the name column starts at the same offset either way.
        Image(
            painter = if (icon != null) icon.image else null,
            modifier = Modifier.requiredSize(4.75.unit)
        )

        HSpacer(1.5.unit)

        // weight(1f) gives the column all leftover width, which pushes the update button and the
        // menu to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = state.toolName,
                fontSize = 20.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = state.toolVersion,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        HSpacer(1.5.unit)

        // The button appears only when toolUpdate is non-null, while canBeUpdated decides
        // separately whether it is enabled, so it can be shown but disabled. The trailing spacer
        // is added only together with the button.
        state.toolUpdate?.let {
            Button(
                text = i18n.tr("Update"),
                enabled = state.canBeUpdated,
                primary = true,
                onClick = model::update
            )
            HSpacer(0.5.unit)
        }

        ToolMenu(model, state)
    }
}

@Composable
private fun ToolMenu(
    model: WelcomeScreenModel,
    state: WelcomeScreenViewState
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // The list is rebuilt on each recomposition, so the optional entries follow the current
    // toolUpdate and toolDowngrade.
    val menuItems = buildList {
        // Back pops the navigator instead of calling the model, and its title goes in without
        // i18n.tr.
        add(MenuItem(title = "Back", onClick = { navigator.back() }))
        add(MenuSeparator())
        add(MenuItem(title = i18n.tr("Customize IDE"), onClick = model::customizeIde))
        add(MenuItem(title = i18n.tr("Plugins"), onClick = model::plugins))
        add(MenuItem(title = i18n.tr("Learn"), onClick = model::learn))
        add(MenuSeparator())
        add(MenuItem(title = i18n.tr("Settings"), onClick = model::settings))
        add(MenuItem(title = i18n.tr("What's new"), onClick = model::whatsNew))
        add(MenuItem(title = i18n.tr("Other versions"), onClick = model::otherVersions))
        // This separator is always added, so with no update or downgrade it sits directly above
        // Uninstall.
        add(MenuSeparator())
        // Both entries fill {{version}} from the same build's version name, so a name of "1.2"
        // gives "Update to 1.2" and "Skip 1.2".
        state.toolUpdate?.let {
            add(
                MenuItem(
                    title = i18n.tr("Update to {{version}}", "version" to it.build.version.name),
                    onClick = model::update
                )
            )
            add(
                MenuItem(
                    title = i18n.tr("Skip {{version}}", "version" to it.build.version.name),
                    onClick = model::skipUpdate
                )
            )
        }

        state.toolDowngrade?.let {
            add(
                MenuItem(
                    title = i18n.tr("Downgrade to {{version}}", "version" to it.build.version.name),
                    onClick = model::downgrade
                )
            )
        }
        // Uninstall is always the last entry and carries the danger flag.
        add(MenuItem(title = i18n.tr("Uninstall…"), danger = true, onClick = model::uninstall))
    }

    Menu(
        items = menuItems,
        indication = rememberDefaultIndication(0.5.unit)
    ) {
        // The menu's trigger is a vertical ellipsis glyph.
        Text("\u22EE")
    }
}
