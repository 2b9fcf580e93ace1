/*
 * Shows the install footer for an available tool: a fixed-height box that cross-fades between an
 * install button and an install progress view, depending on whether the view state carries
 * progress. A button click passes the distribution id to onInstall, and a cancel from the progress
 * view passes the channel id to onCancel.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpOffset
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.tools.InstallButton
import com.jetbrains.toolbox.ui.components.tools.ToolDistributionInfo
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallViewState
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.largeButtonMinHeight

@Composable
fun ToolInstallFooter(
    install: ToolInstallViewState,
    onInstall: (DistributionId, UIGenerator) -> Unit,
    onCancel: (ChannelId, UIGenerator) -> Unit
) {
    // Whether progress is present is the only switch between the two children; both sit stacked in
    // the same Box, so one fades out while the other fades in.
    val installProgressValue = install.installProgress != null

    // The height is fixed rather than wrapping the content, so the footer keeps one size whichever
    // child is shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(largeButtonMinHeight),
        contentAlignment = Alignment.CenterStart
    ) {
        // main installbutton
        FastFadeInOut(
            visible = !installProgressValue
        ) {
            // The button is always enabled, and its click always reports MOUSE as the generator.
            InstallButton(
                target = ToolDistributionInfo(
                    toolName = install.toolName,
                    version = install.distributionId.versionName,
                    build = install.distributionId.buildNumber,
                    downloadSize = install.downloadSize,
                    vendorInstalled = install.vendorInstalled,
                ),
                modifier = Modifier.testTag("installButton"),
                text = install.installText,
                enabled = true,
                onClick = { onInstall(install.distributionId, UIGenerator.MOUSE) },
            )
        }

        // installation progress
        FastFadeInOut(installProgressValue) {
            // Progress is read again here, so a null value draws nothing inside this slot.
            install.installProgress?.let {
                // The tooltip follows the cursor, shifted one unit right and one unit up; a cancel
                // is dropped silently when channelId is null.
                InstallProgress(
                    it,
                    TooltipPlacement.CursorPoint(
                        alignment = Alignment.TopEnd,
                        offset = DpOffset(1.unit, (-1).unit)
                    )
                ) { uiGenerator -> install.channelId?.let { onCancel(it, uiGenerator) } }
            }
        }
    }
}
