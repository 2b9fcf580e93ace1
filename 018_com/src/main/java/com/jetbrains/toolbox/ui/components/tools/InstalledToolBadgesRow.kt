/*
 * Draws the badge row for an installed tool as a composable value that takes the row's Modifier.
 * Each call works out the license flags from the tool's license type. It then passes them, with a
 * usage-event configurator, to ToolBadgesRow.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

private class InstalledToolBadgesRow(
    private val toolState: InstalledToolViewState,
    private val licenseUIEnabled: State<Boolean>
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(badgesRowModifier: Modifier) {
        ToolBadgesRow(
            badgesRowModifier,
            false,
            toolState.licenseInfo?.type == LicenseType.NON_COMMERCIAL,
            if (licenseUIEnabled.value) {
                toolState.licenseInfo?.type == LicenseType.GENERAL
            } else {
                false
            },
            isRenamed(toolState),
            true,
            // Usage events from the badges are reported for this tool from the tool tab
            remember<FusFieldDescriptions.UIToolAction.() -> Unit>(toolState) {
                {
                    source = FusEnums.UISource.TOOL_TAB
                    withTool(toolState.toolId, toolState.build)
                }
            }
        )
    }
}
