/*
 * Collects channel transitions for as long as the given scope lives and passes each one to a
 * ChannelStateChangedCollector built around this notifier. The notifier exposes its notifications,
 * i18n and restart-inhibitor dependencies as public properties.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/** Turns every channel transition into the user notification its [ChannelStateChangedCollector] picks. */
class ChannelStateChangedNotifier(
  transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>,
  val notifications: Notifications,
  val i18n: I18n,
  val appRestartInhibitor: AppRestartInhibitor,
  scope: CoroutineScope,
) {
  /**
   * The properties come from the primary constructor, so they are already set when this block
   * hands this to the collector.
   */
  init {
    // A SharedFlow never completes, so this coroutine ends only when the scope is cancelled.
    // Transitions emitted before it subscribes are missed unless the flow replays them.
    scope.launch { transitions.collect(ChannelStateChangedCollector<Unit>(this@ChannelStateChangedNotifier)) }
  }
}
