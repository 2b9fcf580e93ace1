/*
 * Two private composables build a tool entry. AvailableToolDescription reads translations,
 * statistics and enterprise policy settings from composition locals. It hands them and the install
 * callbacks to availableToolDescriptionContent inside a nested row. Tool wraps LargeItem: it adds
 * merged accessibility semantics and, when isDraggable is set, a drag handle with a tooltip.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
private fun AvailableToolDescription(
    availableTool: AvailableToolViewState,
    isRemote: Boolean,
    contextMenuExpandedState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onInstallUnmanagedRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // Reads the current settings through collectAsState, so this composable recomposes whenever
    // the settings state changes.
    val policySettings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()

    // A null licenseInfo makes this false, so a tool with no license data never shows the
    // non-commercial label.
    val freeForNonCommercialUse = availableTool.licenseInfo?.type == LicenseType.NON_COMMERCIAL

    // The outer row's interval (1.25) is wider than the inner row's (0.5). This keeps the
    // description items grouped apart from the label.
    HorizontalZebra(
        interval = 1.25.unit,
        modifier = modifier,
        alignment = Alignment.CenterVertically
    ) {
        HorizontalZebra(
            interval = 0.5.unit,
            alignment = Alignment.CenterVertically
        ) {
            // Every dependency and callback is passed straight through; this function adds no
            // click handling of its own.
            availableToolDescriptionContent(
                i18n,
                availableTool,
                isRemote,
                contextMenuExpandedState,
                onInstallUnmanagedRequest,
                statisticsManager,
                onInstallRequest,
                policySettings
            )
        }

        // The label appears only for the NON_COMMERCIAL license type; any other type, or no
        // license info, shows nothing.
        if (freeForNonCommercialUse) {
            Text(
                text = i18n.tr("Free non-commercial use"),
                modifier = Modifier.testTag("Non-commercial: free")
            )
        }
    }
}

@Composable
@Suppress("LongMethod", "LongParameterList")
private fun Tool(
    title: @Composable () -> Unit,
    accessibleContent: String,
    modifier: Modifier = Modifier,
    preActionModifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    icon: (@Composable (size: Dp) -> Unit)? = null,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null
) {
    // Keyed on accessibleContent, so the same lambda instance is reused across recompositions and
    // is rebuilt only when the text changes.
    val accessibilityPropertyReceiver: SemanticsPropertyReceiver.() -> Unit = remember(accessibleContent) {
        { accessibleContentSemantics(accessibleContent) }
    }

    LargeItem(
        title = { title() },
        modifier = modifier.semantics(mergeDescendants = true, properties = accessibilityPropertyReceiver),
        onClick = onClick,
        contentPadding = contentPadding,
        animateContentSize = animateContentSize,
        interactionSource = interactionSource,
        indication = indication,
        icon = icon,
        dragHandle = if (isDraggable) { _ ->
            TooltipArea(
                tooltip = {
                    Tooltip {
                        Text(text = LocalI18n.current.tr("Hold to drag and drop to re-order"))
                    }
                }
            ) {
                // preActionModifier is used only here, so it has no effect when isDraggable is
                // false.
                toolPreActionContent(preActionModifier)
            }
        } else null,
        action = action,
        description = description
    )
}
