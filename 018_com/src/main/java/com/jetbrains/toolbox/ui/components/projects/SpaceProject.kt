/*
 * Renders a Space repository as a list row whose context menu offers ways to clone it.
 * SpaceProject fills a MiddleItem with the project's name, icon and broken-up location, and hands
 * its context-menu slot to SpaceCloneMenu. SpaceCloneMenu turns the project's launch methods into
 * menu entries behind a split button. Picking an entry starts cloneWithMethod in a coroutine scope
 * tied to the menu's composition.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SpaceRepositoryViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.SplitButton
import org.jetbrains.crystal.geometry.unit

@Composable
fun SpaceProject(
    model: ProjectListViewModel,
    project: SpaceRepositoryViewState,
    itemContentPaddings: PaddingValues,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Without a key, remember runs breakable once on first composition, so a later change to
    // project.location is not shown while this row stays composed.
    val description = remember { mutableStateOf(breakable(project.location)) }
    // Remembered so the same interaction source is passed to MiddleItem on every recomposition.
    val interactionSource = remember { MutableInteractionSource() }

    // The icon lambda casts iconData to ProjectIconData and throws ClassCastException if the view
    // state holds any other type.
    MiddleItem(
        title = { ItemTitle(project.name, bold = false) },
        modifier = modifier,
        onClick = onClick,
        itemContentPaddings = itemContentPaddings,
        interactionSource = interactionSource,
        icon = { size -> ProjectIcon(project.iconData as ProjectIconData, size = size) },
        contextMenu = { SpaceCloneMenu(model, project) },
        description = { Text(description.value) },
    )
}

@Composable
private fun SpaceCloneMenu(
    model: ProjectListViewModel,
    project: SpaceRepositoryViewState,
) {
    // Clone coroutines launched from menu clicks run in this scope and are cancelled when the menu
    // leaves composition.
    val scope = rememberCoroutineScope()
    val i18n = LocalI18n.current

    // A header entry followed by one entry per available launch method
    val items: List<MenuItem> = listOf(
        MenuItem(
            if (project.alreadyCloned) i18n.tr("Clone again with:") else i18n.tr("Clone with:"),
            isHeader = true
        )
    ) + project.launchMethods.map { cloneItem ->
        MenuItem(
            title = cloneItem.name,
            onClick = { scope.launch { cloneWithMethod(model, project, cloneItem) } },
            content = { _ ->
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Each entry shows a 3-unit icon, a 1-unit gap, then the method name; the
                    // header entry has no click action.
                    ImageFromData(
                        data = cloneItem.icon,
                        modifier = Modifier.size(3.unit),
                        contentDescription = null,
                    )
                    Spacer(Modifier.width(1.unit))
                    Text(cloneItem.name)
                }
            },
        )
    }

    // Open state is kept per menu across recompositions and is shared by Menu and the split button
    // below.
    val opened = remember { mutableStateOf(false) }

    Menu(
        opened = opened,
        items = items,
        modifier = Modifier.testTag("Clone dropdown"),
        onDismissRequest = null,
    ) {
        // A click flips the state; for example false becomes true, which opens the menu and
        // disables the action button until it is closed again.
        SplitButton(
            onClick = { opened.value = opened.value.not() },
            actionButtonEnabled = opened.value.not(),
            actionButtonContent = { Text(i18n.tr("Clone")) }
        )
    }
}

/**
 * Top-level map computed once at initialization, supplying the Space icon as inline content for
 * titles.
 */
val titleSpaceIconContent: Map<String, InlineTextContent> = getTitleIconContent { SpaceIcon() }
