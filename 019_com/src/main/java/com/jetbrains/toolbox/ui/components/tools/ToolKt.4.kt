/*
 * Renders an installed tool's description as one vertical stack: an optional version line, then
 * one body chosen by the state's content mode, then an optional notice and an optional what's-new
 * link. All content comes from the passed view state and flags. The only local state is the
 * produceState flags that hold back two of the modes until after the first composition.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Lays out a tool's version, its pending or active status, its notice and its what's-new link.
@Composable
private fun ToolDescriptionLayout(
    state: InstalledToolViewState.ToolDescriptionViewState,
    displayToolVersion: Boolean,
    opening: Boolean,
    displayConfigurationByEnterpriseStatus: Boolean,
    displayWhatsNew: Boolean,
    modifier: Modifier = Modifier,
    onCancelProgressRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    // Children are stacked in the order they are emitted below, so the version sits above the mode
    // body, and the notice sits above the link.
    VerticalZebra(0.75.unit, modifier) {
        if (displayToolVersion) {
            // When the local counterpart is missing, the same version line is wrapped in a tooltip
            // saying the tool will be downloaded before opening; otherwise it is shown bare.
            if(state.localCounterpartStatus.isMissing()) {
                TooltipArea(i18n.tr("Clicking on this tool will download it locally before opening")) {
                    ToolVersion(state, opening)
                }
            } else {
                ToolVersion(state, opening)
            }
        }

        when (val contentMode = state.mode) {
            is ToolDescriptionViewState.ContentMode.PendingStatus -> {
                // produceState starts at false and its producer sets true once its coroutine runs
                // after composition, so the pending text is skipped on the first frame and appears
                // on a later recomposition.
                val displayActiveStatus by produceState(false) {
                    value = true
                }
                if (displayActiveStatus) {
                    ItemContentFlow {
                        // A null pendingColor falls back to Color.Unspecified, so Text keeps its
                        // default color; a non-null value goes through the Color constructor.
                        Text(
                            text = contentMode.pendingText,
                            color = contentMode.pendingColor?.let(::Color) ?: Color.Unspecified,
                        )
                    }
                }
            }

            is ToolDescriptionViewState.ContentMode.PendingUpdateTooltip -> {
                val text = contentMode.text
                Text(
                    text = text,
                    modifier = Modifier.semantics {
                        // Accessibility services get accessibilityText here, which can differ from
                        // the visible text.
                        setText(AnnotatedString(contentMode.accessibilityText))
                    }
                )
            }

            is ToolDescriptionViewState.ContentMode.ActiveStatus ->
                ToolActiveStatusRow(state = contentMode.state, onCancelProgressRequest)

            is ToolDescriptionViewState.ContentMode.DelayedActiveStatus -> {
                // This is the same one-frame delay as the pending status, applied here to the
                // active status row.
                val displayActiveStatus by produceState(false) {
                    value = true
                }
                if (displayActiveStatus) {
                    ToolActiveStatusRow(contentMode.state, onCancelProgressRequest)
                }
            }

            // With no content, "Configuring…" shows only when the caller asks for the enterprise
            // configuration status; otherwise this slot stays empty.
            ToolDescriptionViewState.ContentMode.NoContent -> {
                if (displayConfigurationByEnterpriseStatus) {
                    Text(i18n.tr("Configuring…"))
                }
            }
        }

        state.notice?.let {
            ToolNotice(it)
        }
        // The link needs both this flag and non-null what's-new data in the state.
        if (displayWhatsNew) {
            state.whatsNew?.let { wnd ->
                WhatsNewInToolLink(
                    whatsNewDetailed = wnd,
                    source = FusEnums.UISource.TOOL_TAB,
                    modifier = Modifier.testTag("InstalledToolWhatsNew.WhatsNew"),
                    true,
                    false
                )
            }
        }
    }
}
