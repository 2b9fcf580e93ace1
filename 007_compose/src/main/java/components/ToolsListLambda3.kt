package components

import androidx.compose.runtime.Composable
import compose.components.NewIndicator

internal object ToolsListLambda3 {
  public val lambda_3: (@Composable() () -> Unit) = {
    NewIndicator()
  }
}
