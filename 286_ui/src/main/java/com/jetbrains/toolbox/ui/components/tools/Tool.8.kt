/*
 * Draws the description block of a tool card: status badges, the selected version line, an
 * optional launch command and a status line. ToolDescriptionLayout reads a
 * ToolDescriptionViewState and passes its flags to ToolBadgesRow. ToolBadgesRow reads localized
 * strings and enterprise settings from composition locals to decide which badges appear. A click
 * on the free or no-license badge is reported through the state's fusContext callback.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.onClick
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.WithBadge

/**
 * Emits a row of badges from independent flags, so several badges can appear together, always in
 * the same order they are listed below.
 */
@Composable
private fun ToolBadgesRow(
    modifier: Modifier = Modifier,
    isNew: Boolean = false,
    isFree: Boolean = false,
    isLicensed: Boolean = false,
    isFallback: Boolean = false,
    isRenamed: Boolean = false,
    isUnmanaged: Boolean = false,
    toolIsInstalled: Boolean,
    fusContext: (FusFieldDescriptions.UIToolAction) -> Unit,
) {
    val i18n = LocalI18n.current
    val settings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
    // The unmanaged badge needs both the flag and the enterprise setting allowing unmanaged
    // installation; null settings or a null setting value count as not allowed, because the check
    // is == true.
    val showUnmanagedBadge = if (isUnmanaged) {
        settings?.allowUnmanagedIdeInstallation?.value == true
    } else {
        false
    }
    // The row is emitted only when at least one of these flags holds; toolIsInstalled on its own
    // does not open it.
    val shouldDisplayToolBadges = isNew || isFree || isLicensed || isRenamed || showUnmanagedBadge || isFallback

    if (shouldDisplayToolBadges) {
        SpacedRow(
            horizontalSpace = 1.unit,
            modifier = modifier
        ) {
            if (isNew) {
                ToolBadge(
                    text = i18n.getString("tool.badge.new_label"),
                    color = JetBrainsBlue,
                )
            }

            // && binds tighter than ||, so this reads isFree || (toolIsInstalled && !isLicensed).
            // For example, installed and unlicensed shows the no-license label; free and not
            // installed shows the free label; free and installed shows the no-license label,
            // because the text depends only on toolIsInstalled.
            if (isFree || toolIsInstalled && !isLicensed) {
                ToolBadge(
                    text = if (toolIsInstalled) {
                        i18n.getString("tool.badge.no_license_label")
                    } else {
                        i18n.getString("tool.badge.free_label")
                    },
                    color = JetBrainsBlue,
                    modifier = Modifier.onClick(
                        interactionSource = remember { MutableInteractionSource() }
                    ) {
                        // The same action is reported whichever of the two labels is shown.
                        fusContext.invoke(FusFieldDescriptions.UIToolAction.FIRST_TOOL_DISCOUNT_LABEL_CLICKED)
                    }
                )
            }

            // With isFree and isLicensed both true, this badge appears next to the free or
            // no-license badge.
            if (isLicensed) {
                ToolBadge(
                    text = i18n.getString("tool.badge.licensed_label"),
                    iconPath = "ic-check-circle",
                    color = JetBrainsGreen
                )
            }
            if (isRenamed) {
                ToolBadge(
                    text = i18n.getString("tool.badge.imported_label"),
                    color = WarningYellow
                )
            }
            if (showUnmanagedBadge) {
                ToolBadge(
                    text = i18n.getString("tool.badge.unmanaged.label"),
                    color = ErrorRed
                )
            }
            if (isFallback) {
                ToolBadge(
                    text = i18n.getString("tool.badge.consider_another_version"),
                    color = DangerRed
                )
            }
        }
    }
}



/**
 * Stacks the badge row, version row, launch command and status line with 0.75 unit spacing;
 * displayToolVersion hides everything except the status line. onCancelProgressRequest may be null
 * and is passed through unchanged.
 */
@Composable
private fun ToolDescriptionLayout(
    state: InstalledToolViewState.ToolDescriptionViewState,
    displayToolVersion: Boolean,
    opening: Boolean,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier,
    onCancelProgressRequest: (() -> Unit)?,
) {
    val i18n = LocalI18n.current

    SpacedColumn(
        verticalSpace = 0.75.unit,
        modifier = modifier
    ) {
        if (displayToolVersion) {
            ToolBadgesRow(
                modifier = Modifier,
                isNew = state.isNew,
                isFree = state.isFree,
                isLicensed = state.isLicensed,
                isFallback = state.isFallback,
                isRenamed = state.isRenamed,
                isUnmanaged = state.isUnmanaged,
                toolIsInstalled = state.isToolInstalled,
                fusContext = state.fusContext
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .focusProperties { canFocus = false },
                horizontalArrangement = Arrangement.spacedBy(1.unit),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The version and the marketing version are each drawn only when non-null, on one
                // line and cut with an ellipsis; the marketing version uses the deemphasized
                // color.
                if (state.selectedVersion != null) {
                    BasicText(
                        text = state.selectedVersion,
                        style = Text.Medium.Small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                state.selectedMarketingVersion?.let {
                    BasicText(
                        text = it,
                        style = Text.Medium.Small.copy(color = DarkOnSurfaceDeemphasized),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Adds the update-available badge only when the state reports newer remote
                // versions.
                if (state.hasNewerRemoteVersions) {
                    Badge(
                        text = i18n.getString("tool.version.available_update.badge"),
                        modifier = Modifier.align(Alignment.CenterVertically)
                    )
                }
            }
        }
        // The launch command needs all three: versions displayed, a non-null command and an
        // installed tool.
        if (displayToolVersion && state.launchCommand != null && state.isToolInstalled) {
            BasicText(
                text = state.launchCommand
            )
        }
        // Rendered whatever displayToolVersion is, so the status line always appears.
        ToolStatusWithText(
            status = state.status,
            toolIsInstalled = state.isToolInstalled,
            launchOnSystemStartup = state.launchOnSystemStartup,
            opening = opening,
            displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
            onCancelToolActionRequest = onCancelProgressRequest
        )
    }
}
