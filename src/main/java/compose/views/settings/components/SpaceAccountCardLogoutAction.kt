/*
 * A logout callback that forwards each invocation to onLogoutRequest.
 */
package compose.views.settings.components

private class SpaceAccountCardLogoutAction(
  private val onLogoutRequest: () -> Unit
) : () -> Unit {
  public override fun invoke() {
    onLogoutRequest()
  }
}
