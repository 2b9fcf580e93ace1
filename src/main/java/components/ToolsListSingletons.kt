/*
 * Gathers the four ToolsList lambdas. Reading each holder's field here initializes that holder,
 * and runs its string decode, when this object loads.
 */
package components

import androidx.compose.runtime.Composable

public object ToolsListSingletons {
  internal val lambda_1: (@Composable() () -> Unit) = ToolsListLambda1.lambda_1

  internal val lambda_2: (@Composable() () -> Unit) = ToolsListLambda2.lambda_2

  internal val lambda_3: (@Composable() () -> Unit) = ToolsListLambda3.lambda_3

  internal val lambda_4: (@Composable() () -> Unit) = ToolsListLambda4.lambda_4
}
