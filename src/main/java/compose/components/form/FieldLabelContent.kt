/*
 * Holds a label string and, when invoked as a composable inside a row, renders it through Label.
 */
package compose.components.form

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Label

internal class FieldLabelContent(private val label: String) {
  @Composable
  operator fun invoke(scope: RowScope) {
    Label(label)
  }
}
