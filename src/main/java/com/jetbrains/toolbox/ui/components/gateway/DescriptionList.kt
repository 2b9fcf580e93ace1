/*
 * Renders a list of description nodes as vertically stacked Compose elements, mapping each node
 * kind to plain text, a code block, a bullet list or a clickable action link. DescriptionList
 * hands a remembered action callback to RenderDescriptionTree, which localizes labels with the
 * current i18n and routes Action nodes through that callback. FixAction runs a click handler in a
 * composition-bound coroutine and keeps in-progress and last-result state to choose a status icon.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.views.BuiltinAction
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun DescriptionList(
    description: List<DescriptionTree>,
    interval: Dp = 0.75.unit,
    onActionExecute: suspend (DescriptionTree.Action) -> Boolean = { it.action.execute() }
) {
    VerticalZebra(interval) {
        description.forEach {
            // Remembered per callback, so the wrapper lambda keeps the same identity across
            // recompositions until onActionExecute changes.
            RenderDescriptionTree(it, remember(onActionExecute) {
                { action: DescriptionTree.Action -> onActionExecute(action) }
            })
        }
    }
}

@Composable
private fun RenderDescriptionTree(
    tree: DescriptionTree, onActionExecute: suspend (DescriptionTree.Action) -> Boolean
) {
    val i18n = LocalI18n.current
    // Text, Bulletpoints and both action labels are localized, while Code text is passed through
    // unchanged.
    when (tree) {
        is DescriptionTree.Text -> Text(tree.text.localize(i18n))
        is DescriptionTree.Code -> CodeBlock(tree.text)
        is DescriptionTree.Bulletpoints -> Bulletpoints(tree.bulletpoints.map { it.localize(i18n) })
        is DescriptionTree.Action -> FixAction(
            tree.text.localize(i18n),
            remember(onActionExecute, tree) {
                { onActionExecute(tree) }
            },
        )

        is DescriptionTree.BuiltinAction -> BuiltinAction(tree.action)
        is DescriptionTree.AsyncAction -> FixAction(tree.text.localize(i18n), remember(tree) { { tree.action(); true } })
    }
}

@Composable
private fun FixAction(text: String, onClick: suspend () -> Boolean) {
    var started by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Boolean?>(null) }
    // Tied to this composition: leaving it cancels a running action.
    val scope = rememberCoroutineScope()
    // Outcome of the last run: checkmark on success, warning on failure, nothing before the first run
    val icon = when (result) {
        true -> GenericImageKeys.Checkmark
        false -> GenericImageKeys.Warning
        else -> null
    }

    HorizontalZebra(
        1.unit, verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let { Icon(it) }
        // Disabled while a run is in progress, blocking repeat clicks until onClick returns.
        Link(text, enabled = !started, onClick = remember(scope, onClick, text) {
            fix@{
                // The link is only disabled after recomposition, so this check stops a second
                // click from launching a second run in the meantime.
                if (started) return@fix
                started = true
                scope.launch {
                    try {
                        // If onClick throws, this assignment is skipped and the previous icon
                        // stays.
                        result = onClick()
                    } finally {
                        // Runs on exception or cancellation too, so the link is always enabled
                        // again.
                        started = false
                    }
                }
            }
        })
    }
}
