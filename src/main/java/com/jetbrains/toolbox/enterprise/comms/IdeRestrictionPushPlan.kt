package com.jetbrains.toolbox.enterprise.comms

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * The outcome of diffing a freshly resolved batch of restriction pushes against what was already delivered.
 *
 * - [toSend] — the pushes that still have to go out, each with its resolved client so they can be delivered as-is
 * - [unchanged] — the restrictions that were already delivered, keyed by channel id, carried over so the next diff keeps recognizing them
 */
internal data class IdeRestrictionPushPlan(
  val toSend: List<IdeRestrictionPush>,
  val unchanged: Map<ChannelId, IdeRestrictionDto>,
)
