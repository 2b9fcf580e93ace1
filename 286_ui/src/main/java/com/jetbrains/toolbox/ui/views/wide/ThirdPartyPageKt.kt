/*
 * Renders the third-party software page: a Page that wraps scrollable chrome, with a fixed header
 * lambda and the given library list as its body.
 */
@file:JvmName("ThirdPartyPageKt")

package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.views.ThirdPartySoftwareList

@Composable
fun ThirdPartyPage(thirdPartyLibraries: List<ThirdPartyLibrary>) {
  Page {
    PageChrome.Scrollable(
      header = `ComposableSingletons$ThirdPartyPageKt`.`lambda$-677017638`
    ) {
      // Passes the caller's list through unchanged; this page does no filtering or sorting of its
      // own.
      ThirdPartySoftwareList(thirdPartyLibraries)
    }
  }
}
