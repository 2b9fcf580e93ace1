package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * A plugin's page shown as a screen of its own; the UI events that hide a page find its screen by
 * [UiPageWrapper.form].
 */
class GatewayUiPageViewModel(page: UiPage, val i18n: I18n) {

  val pageWrapper = UiPageWrapper(page)

  /** The page comes on screen. */
  fun showForm() = pageWrapper.form.beforeShow()

  /** The page leaves the screen. */
  fun closeForm() = pageWrapper.form.afterHide()
}

/**
 * The plugin's page ([form]) as the screen shows it.
 */
class UiPageWrapper(val form: UiPage)
