/*
 * Private composable helpers that build the parts of a tool list item. One helper marks the item
 * as a single accessible button, and another wraps a drag handle in a tooltip. Others render the
 * title, context help text with links opened through the platform UriHandler, and the badges. In a
 * flow row, the title and badges are aligned on their text baseline. Badges are emitted
 * conditionally in a fixed order.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.SpacedRow

/**
 * Marks the tool item as a button whose accessible text is [accessibleContent].
 */
private fun Modifier.ToolSemantics(accessibleContent: String) =
    this.semantics(true) {
        val s = accessibleContent;
        // Passing true to semantics merges descendants, so screen readers announce the whole item
        // as one button that reads accessibleContent.
        role = Role.Button
        text = AnnotatedString(s)
    }

@Composable
private fun ToolDragIcon(preActionModifier: Modifier) {
    // The caller's preActionModifier comes first, and the fixed 2-unit size is appended after it.
    Icon(
        iconKey = GenericImageKeys.drag,
        contentDescription = "Drag to reorder",
        modifier = preActionModifier.size(2.unit)
    )
}

@Composable
private fun BoxScope.ToolDragTooltip(
    preActionModifier: Modifier,
    it: Dp
) {
    // On hover, the tooltip repeats the icon's content description for sighted users.
    TooltipArea({ Text("Drag to reorder") }) {
        ToolDragIcon(preActionModifier)
    }
}

@Composable
private fun RowScope.ToolTitleRow(title: @Composable () -> Unit) {
    title()
}

@Composable
private fun ToolTitleContextHelpContent(text: String, uriHandler: UriHandler) {
    // Keying remember on uriHandler keeps the same onLink reference across recompositions until
    // the handler changes.
    val onLink = remember(uriHandler) {
        uriHandler::openUri
    }
    TaggedText(
        text,
        onLink = onLink
    )
}

@Composable
@ExperimentalLayoutApi
private fun FlowRowScope.ToolTitleFlowRowContent(
    title: @Composable (Modifier) -> Unit,
    badges: @Composable (Modifier) -> Unit
) {
    // Title and badges both align by baseline, so their text sits on one line even when their
    // heights differ.
    val modifier = Modifier.alignByBaseline()
    // The minimum 19 dp height keeps the title slot from collapsing when its content is short.
    title(modifier.heightIn(min = 19.dp))
    badges(Modifier.alignByBaseline())
}

@Composable
private fun RowScope.ToolBadgesRowContent(
    isNew: Boolean,
    isFree: Boolean,
    fusContext: (Any?) -> Unit,
    isLicensed: Boolean,
    isRenamed: Boolean,
    i18n: I18n,
    toolIsInstalled: Boolean,
    showUnmanagedBadge: Boolean,
    isFallback: Boolean
) {
    // Each flag adds its badge independently, in this fixed order, so all false renders nothing.
    if (isNew) {
        StandardBadges.New()
    }
    if (isFree) {
        // Only the Free badge receives fusContext.
        StandardBadges.Free(fusContext)
    }
    if (isLicensed) {
        StandardBadges.Licensed()
    }
    if (isRenamed) {
        // The tooltip text depends on whether the tool is already installed.
        StandardBadges.UnifiedProduct(
            tooltipText = PyCharmRenaming.getBadgeTooltipText(i18n, toolIsInstalled)
        )
    }
    if (showUnmanagedBadge) {
        StandardBadges.Unmanaged()
    }
    if (isFallback) {
        StandardBadges.Fallback()
    }
}

