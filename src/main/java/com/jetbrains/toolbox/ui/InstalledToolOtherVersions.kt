/*
 * Shows OtherVersions for an installed tool and passes its ToolVersionsViewModel through
 * unchanged.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

/**
 * From [com.jetbrains.toolbox.ui.ToolboxUi.ToolboxWindowContent].
 *
 */
@Composable
fun InstalledToolOtherVersions(model: ToolVersionsViewModel) {
    // OtherVersions comes from the installed-tools views package.
    OtherVersions(model)
}
