/*
 * Shows the given third-party library list inside a page whose scrollable chrome places a header
 * with a translated title above it.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.ThirdPartySoftwareList

@Composable
fun ThirdPartyPage(thirdPartyLibraries: List<ThirdPartyLibrary>) {
    Page {
        // The title string goes through trl before reaching the header, while the library list is
        // handed to ThirdPartySoftwareList unchanged.
        PageChrome.Scrollable(header = { PageHeader(titleSpec = PageTitleSpec.Text(trl("Third-Party Software"))) }) {
            ThirdPartySoftwareList(thirdPartyLibraries = thirdPartyLibraries)
        }
    }

}
