package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * The RowScope receiver limits this title to being placed inside a row.
 */
@Composable
private fun RowScope.ToolsSectionTitle(i18n: I18n) {
    Text(
        text = i18n.tr("Tools"),
    )
}

/**
 * The scroll lambda is remembered per collapsible scope, so it is rebuilt only when the scope
 * instance changes.
 */
@Composable
private fun CollapsibleColumnScope.ToolsSectionBody(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
) {
    // Lets the content scroll itself into view inside the collapsible section.
  ToolsContent(state, model, remember(this) { { bringContentIntoView() } })
}

private fun readPreviousVersionsCleanupDialog(dialogState: MutableState<Boolean>) = dialogState.value

private fun writePreviousVersionsCleanupDialog(dialogState: MutableState<Boolean>, value: Boolean) {
    dialogState.value = value
}

@Composable
private fun ToolsUpdateAutomaticallyLabel(
    i18n: I18n,
    lockable: LockableValue,
    labelModifier: Modifier,
) {
    TextWithContextHelp(
        text = i18n.tr("Update all tools automatically"),
        icons = buildList {
            // The lock icon is added only when the value is locked. Otherwise the list is empty,
            // so the label shows no help icon and no popup.
            if (lockable.isLocked) {
                add(
                    ContextHelpIcon(
                        icon = GenericImageKeys.Lock,
                        contentDescription = i18n.tr("More on the restricted status"),
                        popupContent = { PolicyRestrictedSettingHelpPopupContent() },
                    ),
                )
            }
        },
        modifier = labelModifier,
    )
}

@Composable
private fun ToolsKeepPreviousLabel(
    i18n: I18n,
    labelModifier: Modifier,
) {
    Text(
        text = i18n.tr("Keep previous versions of tools to enable instant rollback"),
        modifier = labelModifier,
    )
}

@Composable
private fun ToolsAssociateFilesLabel(
    i18n: I18n,
    labelModifier: Modifier,
) {
    TextWithContextHelp(
        text = i18n.tr("Associate files with tools"),
        icons = listOf(
            ContextHelpIcon(
                icon = GenericImageKeys.ContextHelp,
                contentDescription = "",
                popupContent = {
                    Text(
                        text = i18n.tr("Add the Toolbox App tools that support opening files as an option to the Open With menu in File Explorer"),
                    )
                },
            ),
        ),
        modifier = labelModifier,
    )
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside an animated visibility
 * block.
 */
@Composable
private fun AnimatedVisibilityScope.LeftoverDirectoriesField(
    layoutDirection: LayoutDirection,
    i18n: I18n,
    model: SettingsViewModel.Tools,
    humanizedLeftoverDiskUsage: String,
) {
    // Start and end padding come from the shared field paddings, resolved for the layout direction
    // so right-to-left layouts swap sides. Top and bottom are overridden with 1 and 0.5 units.
    Field(
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 1.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.5.unit,
        ),
    ) {
        // remember(model) keeps the same click lambda across recompositions. A new lambda is
        // created only when the model instance changes.
        DiskUsageActionRow(
            linkText = i18n.tr("Clean up leftover tool directories…"),
            onClick = remember(model) { { model.leftoverCleanup() } },
            helpTitle = i18n.tr("More on leftover tools directories"),
            helpText = i18n.tr("Leftover directories were used by older versions of tools previously installed on your computer to store version-specific settings and caches. They have not been modified for more than a month. Deleting them can free up some space."),
            sizeText = humanizedLeftoverDiskUsage,
        )
    }
}

@Composable
private fun AnimatedVisibilityScope.FrontendsField(
    layoutDirection: LayoutDirection,
    i18n: I18n,
    model: SettingsViewModel.Tools,
    humanizedFrontendToolsSize: String,
) {
    // Uses the same padding as the leftover directories field, so the two cleanup rows line up
    // when both are shown.
    Field(
        paddingValues = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 1.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.5.unit,
        ),
    ) {
        // remember(model) keeps the same click lambda across recompositions. A new lambda is
        // created only when the model instance changes.
        DiskUsageActionRow(
            linkText = i18n.tr("Clean up cached frontends of remote tools…"),
            onClick = remember(model) { { model.frontendCleanup() } },
            helpTitle = i18n.tr("More on cached frontends cleanup"),
            helpText = i18n.tr("Locally cached frontends of the remote tools or collaborative sessions in Code With Me. Deleting them can free up some space."),
            sizeText = humanizedFrontendToolsSize,
        )
    }
}
