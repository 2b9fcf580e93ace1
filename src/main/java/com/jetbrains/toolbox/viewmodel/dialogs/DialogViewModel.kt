/*
 * Sealed marker for dialog models, so a when over them can be exhaustive.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

sealed interface DialogViewModel
