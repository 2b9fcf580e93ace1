/*
 * Renders the available-tool WhatsNew view, passing the given view model straight through.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.views.tools.available.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl as LocalWhatsNewInAvailableToolViewModel

@Composable
fun WhatsNewAvailableToolContent(it: LocalWhatsNewInAvailableToolViewModel)
{
    WhatsNew(it)
}
