package com.jetbrains.toolbox.gateway.ui

import com.jetbrains.toolbox.i18n.LocalizableString

/**
 * A warning that the environment's host has fewer resources than the tools need: a [title], the
 * lines that describe the shortfall (the first joins the title, the rest are listed under it) and
 * an optional link to read more.
 */
data class LowResourceWarning(
  val title: LocalizableString,
  val description: List<LocalizableString>,
  val infoLink: String? = null,
)
