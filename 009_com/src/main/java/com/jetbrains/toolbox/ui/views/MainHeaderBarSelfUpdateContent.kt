/*
 * Shows the self-update offer in the header bar inside the theme wrapper. It passes the text
 * style, translations, update info and a click handler to MainHeaderBarSelfUpdateBody. A click
 * runs MainHeaderBarSelfUpdateOnClick in a coroutine launched on the update manager, not in
 * composition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.manager.UpdateManager

import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.theme.CrystalTheme as JewelTheme

internal class MainHeaderBarSelfUpdateContent(
  private val updateManager: UpdateManager,
  private val topAppBarTextStyle: TextStyle,
  private val i18n: I18n,
  private val selfUpdates: UpdateInfo,
) {

  @Composable
  operator fun invoke(fastFadeInOutScope: AnimatedVisibilityScope) {
    // The update manager is its own coroutine scope
    val onClick: () -> Unit = { updateManager.launch { MainHeaderBarSelfUpdateOnClick(updateManager)() } }
    JewelTheme(true) {
      // The body object is built again on each recomposition, so it always gets the current
      // constructor values.
      MainHeaderBarSelfUpdateBody(topAppBarTextStyle, i18n, onClick, selfUpdates)()
    }
  }

}
