package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * A data object has a single instance, and its equals and toString come from its name.
 */
data object CourseCatalogScreen : Screen() {

  override val id: String = "CourseCatalogScreen"

  override val title: ViewTitle = ViewTitle(
    title = notr("Courses")
  )
}
