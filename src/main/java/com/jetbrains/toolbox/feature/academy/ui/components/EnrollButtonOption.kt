/*
 * Adds an optional image to SplitButtonOption, handing text, click handler, enabled flag and test
 * tag to it.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import com.jetbrains.toolbox.platform.image.internal.Image

import org.jetbrains.crystal.SplitButtonOption

class EnrollButtonOption(
  text: String,
  val image: Image? = null,
  onClick: () -> Unit,
  enabled: Boolean = true, testTag: String? = null
) : SplitButtonOption(text, onClick, enabled, testTag = testTag)
