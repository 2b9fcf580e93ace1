package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.KSerializer

/**
 * How the frames of a two-way daemon websocket are read ([incoming]) and written ([outgoing]).
 */
class InOutSerializers<In, Out>(
  val incoming: KSerializer<In>,
  val outgoing: KSerializer<Out>,
)
