package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.platform.image.ImageResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A page of fields and buttons that a plugin shows in the host's window.
 */
open class UiPage(val titleState: StateFlow<LocalizableString>) {
  constructor(title: LocalizableString) : this(MutableStateFlow(title))

  /**
   * The fields, top to bottom.
   */
  open val fields: StateFlow<List<UiField>> = MutableStateFlow(emptyList())

  /**
   * The buttons at the bottom.
   */
  open val actionButtons: StateFlow<List<RunnableActionDescription>> = MutableStateFlow(emptyList())

  /**
   * A text under the title, or null.
   */
  open val description: LocalizableString?
    get() = null

  /**
   * An icon beside the title, or null.
   */
  open val iconResource: ImageResource?
    get() = null

  /**
   * Called right before the page is shown.
   */
  open fun beforeShow() {
  }

  /**
   * Called right after the page is hidden.
   */
  open fun afterHide() {
  }
}
