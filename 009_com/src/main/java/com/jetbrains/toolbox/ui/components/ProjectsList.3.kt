/*
 * Renders one project row in the projects list, built on MiddleItem with the project's name, icon
 * and description. The row shows a favorite button and a menu on the right. Focus and hover come
 * from a shared interaction source, and pointer movement is tracked separately through hoverable
 * callbacks. Together these decide when the favorite button is shown. While the row is the current
 * selection, it also subscribes to Alt-key shortcuts that act on this project.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalThemeManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.flow.update

/**
 * Renders a project selection item.
 *
 * Layout:
 *
 * ```
 *┌────────────────────────────────────────────┽──────────────────┐
 *│  [IconContainer]                           │                  │
 *│  ┌────────────┐                            │                  │
 *│  |            |  title                     │                  │
 *│  |    ICON    |  description               │   ACTIONS        │
 *│  |            |  description              │                  │
 *│  └────────────┘                            │                  │
 *└────────────────────────────────────────────┽──────────────────┘
 * ```
 */
@Composable
fun Project(
    localProject: LocalProject,
    current: Boolean,
    opening: Boolean,
    useNewInstallLocation: Boolean,
    onClick: () -> Unit,
    titleContent: @Composable (String) -> Unit,
) {
    val themeManager = LocalThemeManager.current
    val settingsManager = LocalSettingsManager.current
    val i18n = LocalI18n.current
    // The remember call has no key, so the display path is computed once when this item first
    // enters composition and is then kept across recompositions.
    val displayPath = remember { mutableStateOf(localProject.displayPath.breakable()) }
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is handed to MiddleItem, so these states follow that item's focus
    // and hover.
    val isFocused = interactionSource.collectIsFocusedAsState()
    val isHovered = interactionSource.collectIsHoveredAsState()
    // This is set and cleared only by the hoverable callbacks below, separately from the hover
    // state collected from interactionSource.
    val isMovedOver = remember { mutableStateOf(false) }
    val isDarkTheme = themeManager.isDarkTheme().collectAsState()
    val icon = localProject.getIcon(isDarkTheme.value, useNewInstallLocation)
    // Each lambda is remembered so that hoverable gets the same instances on every recomposition.
    val onMoveStart = remember { { isMovedOver.value = true } }
    val onMoveExit = remember { { isMovedOver.value = false } }
    val onMove = remember { { _: Offset -> isMovedOver.value = true } }

    // The "Selected" test tag is attached only to the current row; other rows use the plain
    // Modifier before hoverable is applied.
    val finalModifier = Modifier.run { if (current) testTag("Selected") else this }.hoverable(onMoveStart = onMoveStart, onMoveExit = onMoveExit, onMove = onMove)

    MiddleItem(
        title = { titleContent(localProject.name) },
        modifier = finalModifier,
        onClick = onClick,
        interactionSource = interactionSource,
        image = {
            ImageFromData(
                data = icon,
                description = i18n.tr("Project icon"),
                modifier = Modifier.size(it),
            )
        },
        action = {
            Row(modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // favorite button only while the row is focused, hovered, moved over or selected
                if (isFocused.value || isHovered.value || isMovedOver.value || current) {
                    // The favorite button and its spacer appear only under the condition above,
                    // while ProjectMenu is always rendered.
                    ProjectFavoriteButton(localProject = localProject, current = current)
                    Spacer(modifier = Modifier.width(0.25.unit))
                }
                ProjectMenu(localProject, useNewInstallLocation)
            }
        },
        childContent = { ProjectDescription(displayPath.value, opening) },
    )

    // Only the current row registers shortcuts, so the Alt shortcuts act on the selected project
    // alone.
    if (current) {
        // global shortcut, they can be triggered even if no component is focused in the app
        DisposableShortcutSubscription(Unit) {
            onKeyEvent { e ->
                if (settingsManager.useKeymapSetting.getValue(Unit)) {
                    if (e.isAltPressed) {
                        // For a KeyEvent the unicode character value is used; for any other event
                        // the code of its character is used.
                        val keyChar = if (e is KeyEvent) e.unicodeCharValue else e.character.code
                        // The character is uppercased before it is compared with each action's
                        // shortcut. Any character that matches no shortcut is ignored.
                        when (keyChar.toUnicode().uppercase()) {
                            LocalProjectAction.FAVORITE.shortcut -> {
                                // The favorite flag is toggled by writing the inverse of the
                                // project's current flag into the settings state through update.
                                settingsManager.settings.update { it.markProjectFavorite(localProject.path, !localProject.favorite) }
                            }
                            LocalProjectAction.SHOW_TERMINAL.shortcut -> localProject.showTerminal()
                            LocalProjectAction.COPY_PATH.shortcut -> localProject.copyPath()
                            else -> {}
                        }
                    }
                }
                // The handler returns false for every event, including ones that matched a
                // shortcut.
                false
            }
        }
    }
}
