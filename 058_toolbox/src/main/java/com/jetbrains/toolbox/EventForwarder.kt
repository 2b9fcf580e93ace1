/*
 * Passes each change type it receives straight to the preferences' dispatch.
 */
package com.jetbrains.toolbox

internal class EventForwarder(private val preferences: Preferences) : (ChangeType) -> Unit {

  override fun invoke(changeType: ChangeType) {
    preferences.dispatch(changeType)
  }
}
