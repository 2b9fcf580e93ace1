/*
 * Renders a full-size confirmation screen shown before installing, updating or downgrading a tool,
 * driven entirely by flags and fields read from an InstallToolViewModelImpl. ProposeInstall stacks
 * a header, a flexible spacer and a footer inside an Island, with a close button overlaid at the
 * top end. The close button, the Cancel button and the back hotkey all call viewModel.cancel. The
 * footer block and getActionOptions test isUpgrade, isSameVersionUpdate, isSameBuild and
 * isNewerVersionInstalled in the same order, so the note shown above the buttons matches the
 * offered actions. Sections that describe the installed build draw nothing when its version or
 * build number is null.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SplitButton2
import org.jetbrains.crystal.SplitButtonOption
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.defaultTypography

/**
 * The header has no bottom padding and the footer no top padding, because the weighted spacer
 * between them supplies the vertical gap.
 */
private val HeaderPadding = PaddingValues(start = 5.unit, top = 10.unit, end = 5.unit)
private val FooterPadding = PaddingValues(start = 5.unit, end = 5.unit, bottom = 5.unit)
/**
 * Shared by UpdateFromToField and VersionWarning, so both blocks sit the same distance above the
 * footer buttons.
 */
private val WarningPadding = PaddingValues(start = 5.unit, end = 5.unit, bottom = 3.5.unit)

@Composable
fun ProposeInstall(
    viewModel: InstallToolViewModelImpl,
) {
    val i18n = LocalI18n.current
    // Pressing the back hotkey cancels in the same way as the close and Cancel buttons.
    HotkeyEffect(NavigateBack) { viewModel.cancel() }

    Island(
        modifier = Modifier.fillMaxSize().padding(1.unit)
    ) {
        // The Box lets the close button be drawn on top of the column, anchored to the top-right
        // corner, without taking space from the header.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                ProposeInstallHeader(viewModel, i18n)
                // Because the column fills the island, the weight-1 spacer absorbs all leftover
                // height and pins the footer to the bottom.
                Spacer(Modifier.weight(1f))
                ProposeInstallFooter(viewModel, i18n)
            }
            IconButton(
                icon = GenericImageKeys.Close,
                modifier = Modifier.align(Alignment.TopEnd),
                focusable = true,
                onClick = viewModel::cancel
            )
        }
    }
}

@Composable
private fun ProposeInstallHeader(
    viewModel: InstallToolViewModelImpl,
    i18n: I18n,
) {
    Column(modifier = Modifier.padding(HeaderPadding)) {
        Image(viewModel.icon?.image, modifier = Modifier.size(8.unit))

        // isUpgrade is checked first, so if both flags are true the upgrade title wins. A null
        // current version becomes an empty string, leaving the from part blank, for example
        // "Upgrade Tool  → 2.0".
        if (viewModel.isUpgrade) {
            Text(
                i18n.tr(
                    "Upgrade {{tool}} {{fromVersion}} → {{toVersion}}",
                    "tool" to viewModel.toolName,
                    "fromVersion" to (viewModel.toolForUpdateCurrentVersion ?: ""),
                    "toVersion" to viewModel.toolVersion,
                ),
                modifier = Modifier.padding(top = 4.unit, bottom = 4.unit),
                style = defaultTypography.h1
            )
        } else if (viewModel.isSameVersionUpdate) {
            Text(
                i18n.tr("Update {{tool}} {{version}}",
                    "tool" to viewModel.toolName,
                    "version" to viewModel.toolVersion
                ),
                modifier = Modifier.padding(top = 4.unit, bottom = 4.unit),
                style = defaultTypography.h1
            )
        } else {
            Text(
                i18n.tr(
                    "Installing {{tool}} {{version}}",
                    "tool" to viewModel.toolName,
                    "version" to viewModel.toolVersion,
                ),
                modifier = Modifier.padding(top = 4.unit, bottom = 4.unit),
                style = defaultTypography.h1
            )
        }

        // The build number, date and download size appear only when isUpdate is false. This is a
        // separate flag from the two tested for the title above.
        if (!viewModel.isUpdate) {
            BuildInfoRow(viewModel, i18n)
        }
    }
}

@Composable
private fun BuildInfoRow(viewModel: InstallToolViewModelImpl, i18n: I18n) {
    HorizontalZebra(1.unit) {
        SecondaryText(viewModel.toolBuildNumber)
        // The date row appears only when both buildDateTime and its date are non-null. It is
        // formatted through trd with the screen's I18n.
        viewModel.buildDateTime?.date?.let {
            SecondaryText(trd(i18n, it))
        }
    }
    // Placed outside the HorizontalZebra, so the formatted size sits on its own line below the
    // build number and date.
    SecondaryText(humanFileSize(viewModel.downloadSize))
}

@Composable
private fun ProposeInstallFooter(
    viewModel: InstallToolViewModelImpl,
    i18n: I18n,
) {
    // Only the first matching branch draws. With no else branch, a plain fresh install shows
    // nothing above the buttons.
    when {
        viewModel.isUpgrade || viewModel.isSameVersionUpdate -> {
            UpdateFromToField(viewModel, i18n)
        }

        viewModel.isSameBuild() -> SameBuildWarning(viewModel, i18n)
        viewModel.isNewerVersionInstalled -> NewerVersionWarning(viewModel, i18n)
    }

    HorizontalZebra(4.unit, Modifier.padding(FooterPadding)) {
        // The options list is rebuilt on each recomposition from the current view-model flags.
        ActionSplitButton(getActionOptions(viewModel, i18n))
        Button(i18n.tr("Cancel"), focusable = true, onClick = viewModel::cancel)
    }
}

/**
 * The first option of each list is the default action, because ActionSplitButton starts at index
 * 0. For a newer installed version, three options are offered: the default launches it, the second
 * installs separately, and the third calls update to downgrade. Only "Install unmanaged" passes
 * true to install.
 */
private fun getActionOptions(viewModel: InstallToolViewModelImpl, i18n: I18n): List<SplitButtonOption> {
    return if (viewModel.isUpgrade) {
        listOf(
            SplitButtonOption(i18n.tr("Upgrade"), viewModel::update),
            SplitButtonOption(i18n.tr("Install New Version Separately"), { viewModel.install(false) }),
        )
    } else if (viewModel.isSameVersionUpdate) {
        listOf(
            SplitButtonOption(i18n.tr("Update"), viewModel::update),
            SplitButtonOption(i18n.tr("Install Separately"), { viewModel.install(false) }),
        )
    } else if (viewModel.isSameBuild()) {
        listOf(
            SplitButtonOption(i18n.tr("Open now"), viewModel::launch),
            SplitButtonOption(i18n.tr("Install Separately"), { viewModel.install(false) }),
        )
    } else if (viewModel.isNewerVersionInstalled) {
        listOf(
            SplitButtonOption(i18n.tr("Open Newer Version"), viewModel::launch),
            SplitButtonOption(i18n.tr("Install Separately"), { viewModel.install(false) }),
            SplitButtonOption(i18n.tr("Downgrade Installed Version"), viewModel::update),
        )
    } else {
        listOf(
            SplitButtonOption(i18n.tr("Install"), { viewModel.install(false) }),
            SplitButtonOption(i18n.tr("Install unmanaged"), { viewModel.install(true) }),
        )
    }
}

@Composable
private fun ActionSplitButton(options: List<SplitButtonOption>) {
    // remember keeps the user's chosen option across recompositions of this button, starting at
    // the first option.
    var selectedActionIndex by remember { mutableStateOf(0) }
    SplitButton2(
        options = options,
        isPrimaryEnabled = true,
        optionsAvailable = true,
        selectedIndex = selectedActionIndex,
        onIndexSelectedChanged = { selectedActionIndex = it },
    )
}

@Composable
private fun UpdateFromToField(viewModel: InstallToolViewModelImpl, i18n: I18n) {
    // Without a current build number there is nothing to compare, so the whole from/to block is
    // skipped.
    val currentBuild = viewModel.toolForUpdateCurrentBuildNumber ?: return
    VerticalZebra(1.unit, Modifier.padding(WarningPadding)) {
        // The first row shows the installed build and date followed by an arrow. The second row
        // shows the build being installed, giving a from → to reading.
        HorizontalZebra(1.unit) {
            SecondaryText(currentBuild)
            viewModel.toolForUpdateCurrentDateTime?.date?.let {
                SecondaryText(trd(i18n, it))
            }
            Icon(GenericImageKeys.ArrowRight)
        }
        HorizontalZebra(1.unit) {
            SecondaryText(viewModel.toolBuildNumber)
            viewModel.buildDateTime?.date?.let {
                SecondaryText(trd(i18n, it))
            }
        }
    }
}

@Composable
private fun SameBuildWarning(viewModel: InstallToolViewModelImpl, i18n: I18n) {
    // The warning needs the installed version here and, inside VersionWarning, the installed build
    // number. If either is null, nothing is shown.
    val currentVersion = viewModel.toolForUpdateCurrentVersion ?: return
    VersionWarning(
        i18n.tr(
            "This version is already installed: {{version}}",
            "version" to currentVersion
        ),
        viewModel, i18n
    )
}

@Composable
private fun NewerVersionWarning(viewModel: InstallToolViewModelImpl, i18n: I18n) {
    // Same null rule as SameBuildWarning: both the installed version and the installed build
    // number must be present.
    val currentVersion = viewModel.toolForUpdateCurrentVersion ?: return
    VersionWarning(
        i18n.tr(
            "There is a newer version installed: {{version}}", "version" to currentVersion
        ),
        viewModel, i18n
    )
}

@Composable
private fun VersionWarning(message: String, viewModel: InstallToolViewModelImpl, i18n: I18n) {
    // This second check means a message already built by the caller is dropped if the build number
    // is missing.
    val currentBuild = viewModel.toolForUpdateCurrentBuildNumber ?: return
    VerticalZebra(1.unit, Modifier.padding(WarningPadding)) {
        // The yellow status tint marks this block as a caution rather than an error.
        Icon(GenericImageKeys.Warning, tint = CrystalPalette.Statuses.yellow.current)
        Text(message)
        HorizontalZebra(1.unit) {
            SecondaryText(currentBuild)
            viewModel.toolForUpdateCurrentDateTime?.date?.let {
                SecondaryText(trd(i18n, it))
            }
        }
    }
}
