/*
 * Describes one list row: key, header flag, enter action, and content drawn according to focus.
 */
package components

import androidx.compose.runtime.Composable

  data class
  ListItem(
      val key:String,
      val isHeader: Boolean =  false,
      val onEnter: () -> Unit = {},
      val content: @Composable (focused: Boolean) -> Unit
  )
