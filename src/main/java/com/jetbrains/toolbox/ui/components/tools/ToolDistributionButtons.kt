package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea

/**
 * Tooltip-enhanced Install button. Shows the install tooltip for [target] by default.
 * Set `disabledTooltip` to a custom tooltip for the disabled state (e.g. reason why install is unavailable).
 */
@Composable
fun InstallButton(
    target: ToolDistributionInfo,
    modifier: Modifier = Modifier,
    text: String? = LocalI18n.current.tr("Install"),
    enabled: Boolean = true,
    primary: Boolean = true,
    large: Boolean = false,
    tooltip: (@Composable () -> Unit)? = { InstallTooltip(target = target) },
    disabledTooltip: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The accessible name always comes from the install tooltip text for target, even when a
    // custom tooltip or disabledTooltip replaces the visible one, or the text label changes.
    val accessibleName = installTooltipText(target)

    // While disabled, only disabledTooltip shows, and it defaults to null, so a disabled button
    // has no tooltip unless one is passed. Passing tooltip = null hides it while enabled.
    TooltipArea(
        tooltip = if (enabled) tooltip else disabledTooltip,
    ) {
        // The description is appended to the caller's modifier, so the caller's own modifiers
        // still apply.
        Button(
            text = text.orEmpty(),
            modifier = modifier.semantics { contentDescription = accessibleName },
            enabled = enabled,
            primary = primary,
            large = large,
            onClick = onClick,
        )
    }
}

/**
 * Tooltip-enhanced Update button. Similar to [InstallButton] but with additional [currentVersion]
 * and [currentBuild] parameters, and a default "Update" label.
 *
 * @param target The distribution info for the new version.
 * @param currentVersion The currently installed version string.
 * @param currentBuild The currently installed build number.
 * @param modifier Modifier for the button.
 * @param text Button label (defaults to "Update").
 * @param enabled Whether the button is clickable.
 * @param primary Whether this is a primary button.
 * @param large Whether to use a larger button size.
 * @param tooltip Custom tooltip, or null to disable.
 * @param disabledTooltip Tooltip shown when button is disabled.
 * @param onClick Click handler.
 */
@Composable
fun UpdateButton(
    target: ToolDistributionInfo,
    currentVersion: String,
    currentBuild: BuildNumber,
    modifier: Modifier = Modifier,
    text: String? = LocalI18n.current.tr("Update"),
    enabled: Boolean = true,
    primary: Boolean = true,
    large: Boolean = false,
    tooltip: (@Composable () -> Unit)? = { UpdateTooltip(target = target, currentVersion = currentVersion, currentBuild = currentBuild) },
    disabledTooltip: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // As in InstallButton, the accessible name is built from target, currentVersion and
    // currentBuild, whichever tooltip is shown.
    val accessibleName = updateTooltipText(target, currentVersion, currentBuild)

    // Tooltip selection follows the same enabled rule as InstallButton.
    TooltipArea(
        tooltip = if (enabled) tooltip else disabledTooltip,
    ) {
        Button(
            text = text.orEmpty(),
            modifier = modifier.semantics { contentDescription = accessibleName },
            enabled = enabled,
            primary = primary,
            large = large,
            onClick = onClick,
        )
    }
}
