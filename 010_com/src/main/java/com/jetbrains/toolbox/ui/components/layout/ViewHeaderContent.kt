/*
 * Chooses how a view's title header is drawn from one internal setting and whether the title has a
 * change callback, giving both variants the same padding.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.geometry.unit

@Composable
private fun ViewHeaderContent(viewTitle: ViewTitle, i18n: I18n, settings: State<SelfSettings>) {
  val title = viewTitle.title.localize(i18n)
  // Horizontal padding on both sides, none on top and vertical padding only below, then full
  // width.
  val commonModifier = Modifier.padding(
    start = APP_HORIZONTAL_PADDING,
    top = 0.unit,
    end = APP_HORIZONTAL_PADDING,
    bottom = APP_VERTICAL_PADDING
  ).fillMaxWidth()

  // Both conditions are needed for the editable header. For example, gateway on with a null
  // onTitleChange still gives the read-only header.
  if (settings.value.internal.gateway && viewTitle.onTitleChange != null) {
    EditableViewHeaderContent(title, commonModifier, viewTitle.onTitleChange)
  } else {
    ReadOnlyViewHeaderContent(title, commonModifier)
  }
}
