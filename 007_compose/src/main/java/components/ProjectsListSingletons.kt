/*
 * Gathers the four ProjectsList composable lambdas in one object. Each field re-exposes the lambda
 * of the holder object with the same number.
 */
package components

import androidx.compose.runtime.Composable

public object ProjectsListSingletons {
  internal val lambda_1: (@Composable() (Boolean) -> Unit) = ProjectsListLambda1.lambda_1

  internal val lambda_2: (@Composable() () -> Unit) = ProjectsListLambda2.lambda_2

  internal val lambda_3: (@Composable() () -> Unit) = ProjectsListLambda3.lambda_3

  internal val lambda_4: (@Composable() () -> Unit) = ProjectsListLambda4.lambda_4
}
