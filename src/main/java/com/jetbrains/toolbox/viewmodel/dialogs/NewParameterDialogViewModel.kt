/*
 * Dialog model asking for a new parameter; answer receives a string pair or null.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.api.localization.LocalizableString

data class NewParameterDialogViewModel(
  val title: LocalizableString,
  val providerName: String,
  val answer: (Pair<String, String>?) -> Unit
) : DialogViewModel
