package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

/**
 * Gives the current screen its title: the window header shows [ViewTitle.title], the history's
 * back and forward labels [ViewTitle.navigationTitle]. Runs again only when the title changes.
 */
@Composable
fun ViewTitleEffect(viewTitle: ViewTitle) {
  val navigator = LocalNavigator.current
  LaunchedEffect(navigator, viewTitle) {
    navigator.setScreenTitle(viewTitle.title, viewTitle.navigationTitle)
  }
}
