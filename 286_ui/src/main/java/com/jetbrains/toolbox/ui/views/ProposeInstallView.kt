/*
 * Renders the dialog that offers to install, update, upgrade or open a tool, either on the local
 * machine or on an SSH environment. The header, content and footer all read the same
 * InstallToolViewModelImpl. The content and the footer each collect selectedTarget and
 * sshVersionComparison and pick the local or SSH comparison on their own, so both follow a change
 * of target. That comparison decides which warning or from/to field is shown and which actions the
 * split button offers. The target selector writes selectedTarget and selectedSshEnvironment back
 * into the view model's flows, and the footer enables its action only for a local target or a
 * connected SSH agent.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallTarget
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolInfo
import com.jetbrains.toolbox.viewmodel.tools.impl.VersionComparisonResult
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SplitButton2
import org.jetbrains.crystal.SplitButtonOption
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.defaultTypography

/**
 * Draws the tool icon, a headline and, unless viewModel.isUpdate is set, the new build's details.
 * The headline is chosen from localVersionComparison only, not from the selected target, so its
 * wording stays the same when the user switches to SSH.
 */
@Composable
private fun ProposeInstallHeader(
    viewModel: InstallToolViewModelImpl
) {
    val i18n = LocalI18n.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val toolIcon = viewModel.icon
        Image(
            painter = toolIcon?.image,
            contentDescription = null,
            modifier = Modifier.size(8.unit)
        )

        // Upgrade names both the installed and the offered version, and SameVersionUpdate names
        // only the offered one. The other three results (NotInstalled, SameBuild and
        // NewerVersionInstalled) all fall into the else branch and get the "Installing" headline.
        when (val comparison = viewModel.localVersionComparison) {
            is VersionComparisonResult.Upgrade -> {
                Text(
                    i18n.tr(
                        "Upgrade {{tool}} {{fromVersion}} → {{toVersion}}",
                        "tool" to viewModel.toolName,
                        "fromVersion" to comparison.installedInfo.versionName,
                        "toVersion" to viewModel.toolVersion
                    ),
                    modifier = Modifier.padding(0.unit, 4.unit, 0.unit, 4.unit),
                    style = defaultTypography.h1
                )
            }

            is VersionComparisonResult.SameVersionUpdate -> {
                Text(
                    i18n.tr(
                        "Update {{tool}} {{version}}",
                        "tool" to viewModel.toolName,
                        "version" to viewModel.toolVersion
                    ),
                    modifier = Modifier.padding(0.unit, 4.unit, 0.unit, 4.unit),
                    style = defaultTypography.h1
                )
            }

            else -> {
                Text(
                    i18n.tr(
                        "Installing {{tool}} {{version}}",
                        "tool" to viewModel.toolName,
                        "version" to viewModel.toolVersion
                    ),
                    modifier = Modifier.padding(0.unit, 4.unit, 0.unit, 4.unit),
                    style = defaultTypography.h1
                )
            }
        }

        // Only show build info if we're not updating
        if (!viewModel.isUpdate) {
            BuildInfoRow(viewModel)
        }
    }
}

/**
 * Emits two siblings straight into the caller's layout with no wrapping column: a row with the
 * build number and optional date, then the download size. In the header's Column the size line
 * therefore sits below that row.
 */
@Composable
private fun BuildInfoRow(
    viewModel: InstallToolViewModelImpl
) {
    val i18n = LocalI18n.current
    SpacedRow(spacing = 1.unit) {
        SecondaryText(viewModel.toolBuildNumber)
        val toolBuildDateTime = viewModel.buildDateTime
        if (toolBuildDateTime != null) {
            // Only the date part of buildDateTime is localized and shown, and nothing is added
            // when the value is null.
            SecondaryText(i18n.trd(toolBuildDateTime.date))
        }
    }
    SecondaryText(viewModel.downloadSize.humanFileSize())
}

/**
 * Body of the dialog: the header, then a field chosen from the version comparison for the current
 * target, then the target selector.
 */
@Composable
fun ProposeInstallContent(
    viewModel: InstallToolViewModelImpl
) {
    // collectAsState ties recomposition to these flows, so picking SSH or receiving a new SSH
    // comparison redraws the body.
    val selectedTarget = viewModel.selectedTarget.collectAsState().value
    val sshVersionComparison = viewModel.sshVersionComparison.collectAsState().value
    // The local comparison is read directly from the view model, while the SSH one comes from its
    // flow. For example, if the target is SSH and sshVersionComparison is NotInstalled, no warning
    // is shown even when the local tool is an older build.
    val versionComparison = if (selectedTarget == InstallTarget.Local) {
        viewModel.localVersionComparison
    } else {
        sshVersionComparison
    }

    SpacedColumn(spacing = 3.5.unit) {
        ProposeInstallHeader(viewModel)

        // Upgrade and SameVersionUpdate show the installed build next to the offered one.
        // SameBuild and NewerVersionInstalled show a warning, and NotInstalled adds nothing.
        when (versionComparison) {
            is VersionComparisonResult.Upgrade,
            is VersionComparisonResult.SameVersionUpdate -> {
                UpdateFromToField(versionComparison, viewModel)
            }

            is VersionComparisonResult.SameBuild -> {
                SameBuildWarning(versionComparison)
            }

            is VersionComparisonResult.NewerVersionInstalled -> {
                NewerVersionWarning(versionComparison)
            }

            is VersionComparisonResult.NotInstalled -> {
                // No warning needed
            }
        }

        InstallTargetSelector(viewModel)
    }
}

/**
 * Builds the action split button and a Cancel button. The options and the enabled state are both
 * worked out from the current target and, for SSH, from the selected host's agent state.
 */
@Composable
fun ProposeInstallFooter(
    viewModel: InstallToolViewModelImpl
) {

    val i18n = LocalI18n.current
    val selectedTarget = viewModel.selectedTarget.collectAsState().value
    val sshVersionComparison = viewModel.sshVersionComparison.collectAsState().value

    val selectedSshEnvironment = viewModel.selectedSshEnvironment.collectAsState().value
    // When no SSH environment is selected, this is null, so isSshConnected is false.
    val sshAgentState = selectedSshEnvironment?.agentState?.collectAsState()?.value
    val isSshConnected = sshAgentState == StandardAgentState.Connected
    // A local target is always enabled, whatever the SSH state. For the SSH target, an environment
    // in any state other than StandardAgentState.Connected, or no environment at all, disables the
    // action button.
    val isActionEnabled = selectedTarget == InstallTarget.Local || isSshConnected

    val versionComparison = if (selectedTarget == InstallTarget.Local) {
        viewModel.localVersionComparison
    } else {
        sshVersionComparison
    }

    SpacedRow(spacing = 4.unit) {
        // The option list is rebuilt on each recomposition, so its labels and callbacks always
        // match the current target and comparison.
        ActionSplitButton(getActionOptions(viewModel, selectedTarget, versionComparison, i18n), isActionEnabled)
        Button(
            text = i18n.tr("Cancel"),
            isSecondary = true,
            onClick = remember(viewModel) { viewModel::cancel }
        )
    }
}

/**
 * Lets the user choose between Local and SSH and, for SSH, pick a host. Both choices are written
 * into the view model's state flows, which the body and footer collect.
 */
@Composable
private fun InstallTargetSelector(
    viewModel: InstallToolViewModelImpl,
) {

    val i18n = LocalI18n.current
    val selectedTarget = viewModel.selectedTarget.collectAsState().value
    val sshEnvironments = viewModel.sshEnvironments.collectAsState().value
    val selectedSshEnvironment = viewModel.selectedSshEnvironment.collectAsState().value

    // animateContentSize animates the change in height when the SSH host row appears or
    // disappears.
    Column(modifier = Modifier.fillMaxWidth().animateContentSize(fastTween())) {
        SpacedRow(spacing = 2.unit) {
            SecondaryText(i18n.tr("Install to:"))
            // The SSH item is disabled unless viewModel.canInstallOnSsh is true and at least one
            // environment is known.
            Select(
                items = listOf(
                    SelectItem(
                        text = i18n.tr("Local"),
                        value = InstallTarget.Local
                    ),
                    SelectItem(
                        text = i18n.tr("SSH"),
                        value = InstallTarget.SSH,
                        isEnabled = viewModel.canInstallOnSsh && sshEnvironments.isNotEmpty()
                    )
                ),
                selectedValue = selectedTarget,
                onSelectedChange = remember(viewModel, selectedSshEnvironment, sshEnvironments) {
                    { target: InstallTarget ->
                        viewModel.selectedTarget.update { target }
                        // Picking SSH with no host chosen auto-selects the first environment, so
                        // the footer and the status indicator have an agent state to read.
                        // Switching back to Local leaves any SSH selection as it was.
                        if (target == InstallTarget.SSH &&
                            selectedSshEnvironment == null &&
                            sshEnvironments.isNotEmpty()
                        ) {
                            // first() cannot throw here, because the condition above has already
                            // checked that the list is not empty.
                            viewModel.selectedSshEnvironment.update { sshEnvironments.first() }
                        }
                    }
                }
            )
        }

        // Show SSH host selection if SSH is selected and we can install on SSH and we have environments
        if (selectedTarget == InstallTarget.SSH &&
            viewModel.canInstallOnSsh &&
            sshEnvironments.isNotEmpty()
        ) {
            Spacer(Modifier.size(1.unit))
            SpacedRow(spacing = 2.unit) {
                SecondaryText(i18n.tr("SSH Host:"))
                // Each environment appears under its name's current value. selectedValue can still
                // be null if the host selection has not been set.
                Select(
                    items = sshEnvironments.map { environment ->
                        SelectItem(
                            text = environment.name.value,
                            value = environment
                        )
                    },
                    selectedValue = selectedSshEnvironment,
                    onSelectedChange = remember(viewModel) { { env: DevEnvironment -> viewModel.selectedSshEnvironment.update { env } } }
                )

                // Show SSH host status indicator
                selectedSshEnvironment?.let { environment ->
                    Spacer(Modifier.size(1.unit))
                    SshHostStatus(environment)
                }
            }
        }
    }
}

/**
 * Shows a checkmark and "Connected" for StandardAgentState.Connected. Every other agent state gets
 * a yellow warning and the text "Unreachable".
 */
@Composable
private fun SshHostStatus(environment: DevEnvironment) {
    val i18n = LocalI18n.current
    // Collecting the environment's own agentState flow updates the indicator as the connection
    // state changes.
    val agentState = environment.agentState.collectAsState().value

    SpacedRow(spacing = 1.unit) {
        // Status icon
        Icon(
            image = if (agentState == StandardAgentState.Connected) GenericImageKeys.Checkmark else GenericImageKeys.Warning,
            color = if (agentState == StandardAgentState.Connected)
                CrystalPalette.Statuses.green.current
            else
                CrystalPalette.Statuses.yellow.current
        )

        // Status text
        val statusText = if (agentState == StandardAgentState.Connected) {
            i18n.tr("Connected")
        } else {
            i18n.tr("Unreachable")
        }
        SecondaryText(statusText)
    }
}

/**
 * Maps the comparison and the target to an ordered list of actions. Local branches call launch,
 * install and update, while SSH branches call launchSshTool, installOnSsh and updateOnSsh. For
 * example, NewerVersionInstalled on Local yields three options, the third of which downgrades
 * through update(). NotInstalled on SSH yields a single "Install on SSH" option.
 */
private fun getActionOptions(
    viewModel: InstallToolViewModelImpl,
    selectedTarget: InstallTarget,
    versionComparison: VersionComparisonResult,
    i18n: I18n
): List<SplitButtonOption> {
    return when (versionComparison) {
        is VersionComparisonResult.SameBuild -> {
            if (selectedTarget == InstallTarget.Local) {
                listOf(
                    SplitButtonOption(i18n.tr("Open now")) { viewModel.launch() },
                    SplitButtonOption(i18n.tr("Install Separately")) { viewModel.install(false) }
                )
            } else {
                listOf(
                    SplitButtonOption(i18n.tr("Open now")) { viewModel.launchSshTool() },
                    SplitButtonOption(i18n.tr("Install Separately")) { viewModel.installOnSsh() }
                )
            }
        }

        is VersionComparisonResult.NewerVersionInstalled -> {
            if (selectedTarget == InstallTarget.Local) {
                listOf(
                    SplitButtonOption(i18n.tr("Open Newer Version")) { viewModel.launch() },
                    SplitButtonOption(i18n.tr("Install Separately")) { viewModel.install(false) },
                    SplitButtonOption(i18n.tr("Downgrade Installed Version")) { viewModel.update() }
                )
            } else {
                listOf(
                    SplitButtonOption(i18n.tr("Open Newer Version")) { viewModel.launchSshTool() },
                    SplitButtonOption(i18n.tr("Install Separately")) { viewModel.installOnSsh() },
                    SplitButtonOption(i18n.tr("Downgrade Installed Version")) { viewModel.updateOnSsh() }
                )
            }
        }

        is VersionComparisonResult.SameVersionUpdate -> {
            if (selectedTarget == InstallTarget.Local) {
                listOf(
                    SplitButtonOption(i18n.tr("Update")) { viewModel.update() },
                    SplitButtonOption(i18n.tr("Install Separately")) { viewModel.install(false) },
                )
            } else {
                listOf(
                    SplitButtonOption(i18n.tr("Update on SSH")) { viewModel.updateOnSsh() },
                    SplitButtonOption(i18n.tr("Install Separately")) { viewModel.installOnSsh() }
                )
            }
        }

        is VersionComparisonResult.Upgrade -> {
            if (selectedTarget == InstallTarget.Local) {
                listOf(
                    SplitButtonOption(i18n.tr("Upgrade")) { viewModel.update() },
                    SplitButtonOption(i18n.tr("Install New Version Separately")) { viewModel.install(false) }
                )
            } else {
                listOf(
                    SplitButtonOption(i18n.tr("Upgrade on SSH")) { viewModel.updateOnSsh() },
                    SplitButtonOption(i18n.tr("Install New Version Separately")) { viewModel.installOnSsh() }
                )
            }
        }

        // Matched by equality rather than with is. Because this when has no else branch, the five
        // listed results are all the cases it accepts.
        VersionComparisonResult.NotInstalled -> {
            if (selectedTarget == InstallTarget.Local) {
                listOf(
                    SplitButtonOption(i18n.tr("Install")) { viewModel.install(false) },
                    SplitButtonOption(i18n.tr("Install unmanaged")) { viewModel.install(true) }
                )
            } else {
                listOf(
                    SplitButtonOption(i18n.tr("Install on SSH")) { viewModel.installOnSsh() }
                )
            }
        }
    }
}

/**
 * Wraps SplitButton2 with a selected index that starts at 0 and is remembered across
 * recompositions. Selecting an option from the dropdown only records its index, and this function
 * never runs an option's action itself.
 */
@Composable
private fun ActionSplitButton(
    options: List<SplitButtonOption>,
    enabled: Boolean = true
) {
    var selectedIndex by remember { mutableStateOf(0) }
    SplitButton2(
        options = options,
        isEnabled = enabled,
        isPrimary = true,
        isDropdownEnabled = true,
        onOptionSelected = remember { { index: Int -> selectedIndex = index } },
        selectedIndex = selectedIndex
    )
}

/**
 * Shows the installed build number and date, an arrow, and then the offered build number and date
 * on a second row.
 */
@Composable
private fun UpdateFromToField(
    versionComparison: VersionComparisonResult,
    viewModel: InstallToolViewModelImpl
) {

    val i18n = LocalI18n.current
    // installedInfo is only available on Upgrade and SameVersionUpdate. Any other result returns
    // early and renders nothing, which matches the only two cases in which ProposeInstallContent
    // calls this function.
    val installedInfo = when (versionComparison) {
        is VersionComparisonResult.Upgrade -> versionComparison.installedInfo
        is VersionComparisonResult.SameVersionUpdate -> versionComparison.installedInfo
        else -> return
    }

    SpacedColumn(spacing = 1.unit) {
        SpacedRow(spacing = 1.unit) {
            SecondaryText(installedInfo.buildNumber)
            installedInfo.buildDateTime?.date?.let { date ->
                SecondaryText(i18n.trd(date))
            }
            // The arrow closes the installed row, so the two rows read as installed build, arrow,
            // then offered build below.
            Icon(image = GenericImageKeys.ArrowRight)
        }

        SpacedRow(spacing = 1.unit) {
            SecondaryText(viewModel.toolBuildNumber)
            viewModel.buildDateTime?.date?.let { date ->
                SecondaryText(i18n.trd(date))
            }
        }
    }
}

/**
 * Warns that the offered build is already installed, naming the installed version's name in the
 * message.
 */
@Composable
private fun SameBuildWarning(
    versionComparison: VersionComparisonResult.SameBuild
) {
    val i18n = LocalI18n.current
    VersionWarning(
        i18n.tr(
            "This version is already installed: {{version}}",
            "version" to versionComparison.installedInfo.versionName
        ),
        versionComparison.installedInfo
    )
}

/**
 * Warns that a newer version than the offered one is installed. It shares its layout with
 * SameBuildWarning through VersionWarning.
 */
@Composable
private fun NewerVersionWarning(
    versionComparison: VersionComparisonResult.NewerVersionInstalled
) {
    val i18n = LocalI18n.current
    VersionWarning(
        i18n.tr(
            "There is a newer version installed: {{version}}",
            "version" to versionComparison.installedInfo.versionName
        ),
        versionComparison.installedInfo
    )
}

/**
 * Shared layout for both warnings: a yellow warning icon, the message, and a row with the
 * installed build number and, when present, its localized date.
 */
@Composable
private fun VersionWarning(
    message: String,
    installedInfo: InstalledToolInfo
) {
    val i18n = LocalI18n.current
    SpacedColumn(spacing = 1.unit) {
        Icon(image = GenericImageKeys.Warning, color = CrystalPalette.Statuses.yellow.current)

        Text(message)

        SpacedRow(spacing = 1.unit) {
            SecondaryText(installedInfo.buildNumber)
            installedInfo.buildDateTime?.date?.let {
                SecondaryText(i18n.trd(it))
            }
        }
    }
}
