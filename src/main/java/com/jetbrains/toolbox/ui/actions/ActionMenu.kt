package com.jetbrains.toolbox.ui.actions

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.decorations.rememberDefaultIndication

/**
 * Render a menu of action items.
 * @param tooltip The description of the menu.
 * @param items The menu items.
 * @param anchorModifier A `Modifier` for the menu's anchor.
 * @param onOpen Event handler for when the menu is opened.
 * @param onClose Event handler for when the menu is closed.
 * @param enabled Whether to enable the menu.
 * @param contextExpandedState State holding whether the menu is expanded.
 * @param anchorIndication The `Indication` to apply to the anchor.
 * @param anchorContent An optional composable to draw the anchor.
 */
@Composable
fun ActionMenu(
    tooltip: String,
    items: List<ActionItem>,
    anchorModifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorIndication: Indication? = rememberDefaultIndication(),
    anchorContent: @Composable ((String, Color) -> Unit)? = null,
) {
    val actionContext = LocalActionContext.current
    val rhizomeContext = LocalRhizomeContext.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on both inputs, so the same scope is kept across recompositions and rebuilt only when
    // the composition scope or rhizome context changes.
    val actionScope = remember(coroutineScope, rhizomeContext) {
        // Actions launched here carry the rhizome context elements and the composition's Job, so
        // they are cancelled once this menu leaves composition.
        CoroutineScope(coroutineScope.coroutineContext + rhizomeContext)
    }
    // Items are rebuilt on each recomposition from the current action context and the shared
    // action scope.
    val menuItems = actionMenuItems(items, actionContext, actionScope)
    ItemMenu(
        tooltip = tooltip,
        items = menuItems,
        anchorModifier = anchorModifier,
        onOpen = onOpen,
        onClose = onClose,
        enabled = enabled,
        contextExpandedState = contextExpandedState,
        anchorIndication = anchorIndication,
        anchorContent = anchorContent,
    )
}
