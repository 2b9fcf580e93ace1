/*
 * Calls setFlag with a fixed enabled value and label on each State it receives.
 */
package com.jetbrains.toolbox

private class FlagStringConsumer(private val enabled: Boolean, private val label: String) : (State) -> Unit {

  override fun invoke(state: State) {
    applyTo(state)
  }

  fun applyTo(state: State) {
    state.setFlag(enabled, label)
  }
}
