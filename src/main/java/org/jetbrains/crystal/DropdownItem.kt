/*
 * Describes a dropdown entry whose default clickable value is true only when it is enabled and not
 * readOnly.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

interface DropdownItem {
  val enabled: Boolean
  val readOnly: Boolean
  val unsafe: Boolean
  val tooltip: String?
  val accessibleContent: String?
  val testTag: String?

  val content: @Composable (Boolean) -> Unit

  val clickable: Boolean
    get() = enabled && !readOnly
}
