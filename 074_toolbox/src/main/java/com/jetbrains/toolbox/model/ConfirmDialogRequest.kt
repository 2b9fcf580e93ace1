/*
 * Wraps a ConfirmDialogConfig under a single settings key when serialized.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmDialogRequest(val settings: ConfirmDialogConfig) {

  companion object
}
