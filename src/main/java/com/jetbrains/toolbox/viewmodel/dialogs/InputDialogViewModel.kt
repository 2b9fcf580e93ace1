/*
 * Immutable dialog model carrying the title, description content, input kind, optional starting
 * text and button labels; the UI hands the entered text, or null, to answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.manager.InputType

data class InputDialogViewModel(
  val providerName: String?,
  val title: LocalizableString,
  val content: List<DescriptionTree>,
  val inputType: InputType,
  val initialValue: String?,
  val okButtonText: LocalizableString,
  val cancelButtonText: LocalizableString,
  val answer: (String?) -> Unit
) : DialogViewModel
