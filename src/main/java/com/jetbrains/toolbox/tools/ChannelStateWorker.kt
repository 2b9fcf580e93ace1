package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlin.reflect.KClass

/**
 * Does the work of one channel state (downloading, unpacking, installing, ...) and answers with
 * the event that moves the channel's state machine on.
 */
interface ChannelStateWorker<S : State> {
  /** The state class this worker handles. */
  val state: KClass<S>

  suspend fun handle(state: S): ChannelEvent
}
