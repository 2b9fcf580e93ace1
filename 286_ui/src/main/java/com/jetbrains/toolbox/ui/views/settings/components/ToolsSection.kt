package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

/**
 * Expansion is owned by the caller: `expanded` drives visibility, and `onHeaderClick` fires on a
 * double click of the title, doing nothing by default.
 */
@Composable
fun ToolsSection(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    onHeaderClick: () -> Unit = {},
    expanded: Boolean,
) {
    val i18n = LocalI18n.current

    // Both subsections get their values from `state`. Shared-index changes go back through
    // `model`.
    CollapsibleSection(
        headerLeadingContent = {
            VerticallyCenteredRowOnHeader {
                // The icon reuses the translated "Tools" header text as its description. The 6dp
                // spacer separates it from the title.
                Icon(
                    modifier = Modifier.size(16.dp),
                    key = NewUiIcons.Tools,
                    contentDescription = i18n.tr("Tools"),
                )
            }
            Spacer(modifier = Modifier.width(6.dp))
        },
        header = i18n.tr("Tools"),
        shown = expanded,
        onHeaderTitleDoubleClick = onHeaderClick,
        verticalContent = {
            Column {
                // Shared Indexes section
                SharedIndexesSection(
                    state = state.sharedIndexesState,
                    checked = state.sharedIndexEnabled,
                    onCheck = model::onSharedIndexesChecked,
                    onApply = model::onSharedIndexesApply
                )
                // Proxy settings for Tools
                ToolsProxySettingsSection(
                    state = state.toolsProxySettingsState,
                    onChange = {},
                    onApply = {},
                )
            }
        }
    )
}
