/*
 * Holds a parameterless composable that renders only a NewIndicator.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.NewIndicator

internal object ToolsListLambda3 {
  public val lambda_3: (@Composable() () -> Unit) = {
    NewIndicator()
  }
}
