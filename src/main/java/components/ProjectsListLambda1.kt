/*
 * Holds a composable with one Boolean parameter that renders a TabRowDefaults divider.
 */
package components

import androidx.compose.material.TabRowDefaults
import androidx.compose.runtime.Composable

internal object ProjectsListLambda1 {
  public val lambda_1: (@Composable() (Boolean) -> Unit) = { dismiss ->
    TabRowDefaults.Divider()
  }
}
