/*
 * Shows the user's workspaces as a searchable, keyboard-navigable list, with a header search field
 * and an empty state when nothing is listed. On each recomposition, the sorted workspaces are
 * narrowed by matching their titles against the saved filter text. The narrowed list feeds both
 * the navigation id list and the lazy list rows, so the two stay in the same order. Typing in the
 * search field updates the filter and triggers that refiltering, and search activation and search
 * start are each logged as statistics events.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.ui.theme.recentsBackgroundColors
import com.jetbrains.toolbox.platform.workspace.ui.sortedWorkspaces
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.rememberActionCallback
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.SearchField
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageEmptyState
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.components.rememberPageNavigation
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import org.jetbrains.crystal.Button

@Composable
fun ProjectsPage(modifier: Modifier = Modifier) {
    val statisticsManager = LocalStatisticsManager.current
    val windowId = LocalWindowId.current.name

    // Uses TextFieldValue.Saver so the text, cursor and selection survive state restoration, not
    // just recomposition.
    var filter by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }

    val filterText = filter.text
    val all = sortedWorkspaces()
    // Both lists are kept: `all` is needed later to tell an over-narrow filter apart from having
    // no workspaces at all.
    val workspaces = all.filter { workspace -> workspace.title.valueMatches(filterText) }

    // Navigation items are the same ids, in the same order, as the row keys below, so keyboard
    // focus moves through exactly the visible rows.
    val navigation = rememberPageNavigation {
        items(workspaces.map { it.id })
    }

    // Captures `filter` by delegate, so each keystroke writes state that recomposes ProjectsPage
    // and recomputes `workspaces`.
    val header = @Composable {
        PageHeader(
            title = PageTitleSpec.Text(
                text = trl("Projects"),
                trailing = {
                    SearchField(
                        value = filter,
                        onValueChange = { filter = it },
                        onSearchActivate = { generator ->
                            statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                                // The generator comes from SearchField, so activation is credited
                                // to whatever input triggered it.
                                action = UIAction.SEARCH_ACTIVATION
                                this.generator = generator
                                this.windowId = windowId
                            }
                        },
                        onSearchBegin = {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                                action = UIAction.SEARCH
                                // Search start is always recorded as keyboard-generated, unlike
                                // activation above.
                                generator = UIGenerator.KEYBOARD
                                this.windowId = windowId
                            }
                        },
                    )
                },
            ),
        )
    }

    Page(modifier = modifier) {
        PageChrome.LazyList(
            header = header,
            navigation = navigation,
        ) {
            // Emits a single item instead of rows; for example, filter "abc" with three
            // non-matching workspaces shows the not-found state, while an empty filter with zero
            // workspaces shows the no-projects state.
            if (workspaces.isEmpty()) {
                item {
                    // A non-empty filter that hides existing projects differs from having no projects at all
                    if (filterText.isNotEmpty() && all.isNotEmpty()) {
                        NoProjectsFoundState()
                    } else {
                        NoProjectsState()
                    }
                }
            } else {
                // Rows are keyed by workspace id, so per-row state follows its workspace when
                // filtering changes positions; Compose lazy lists reject duplicate keys, so ids
                // must be unique.
                items(
                    workspaces,
                    key = { it.id },
                ) { workspace ->
                    ProjectsPageItem(
                        workspace = workspace,
                        navigation = navigation,
                    )
                }
            }
        }
    }
    // Applied after the page content with the recents color set.
    DefaultGradientBackgroundEffect(recentsBackgroundColors)
}

@Composable
private fun NoProjectsFoundState() {
    val i18n = LocalI18n.current
    PageEmptyState(i18n.tr("No projects found"))
}

@Composable
private fun NoProjectsState() {
    val i18n = LocalI18n.current
    val openTools = rememberActionCallback(UIActions.navigateToTools)
    // Read once per composition and used for both the description and the button label, so the two
    // always agree; the button opens the tools view in either case.
    val noToolsInstalled = ToolOrderEntity.all().isEmpty()

    PageEmptyState(
        description = if (noToolsInstalled) {
            i18n.tr("No projects yet. Install a tool to create a project.")
        } else {
            i18n.tr("No projects yet. Open a tool to create a project.")
        },
        primary = {
            Button(
                text = if (noToolsInstalled) {
                    i18n.tr("View available tools")
                } else {
                    i18n.tr("View installed tools")
                },
                onClick = openTools,
            )
        },
    )
}
