/*
 * Renders the installed-tool OtherVersions view, passing the given tool versions view model
 * straight through.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl as LocalToolVersionsViewModel

@Composable
fun InstalledToolVersionsContent(it: LocalToolVersionsViewModel)
{
    OtherVersions(it)
}
