package com.intellij.station.comms.common.api

import kotlinx.serialization.KSerializer

/**
 * Describes one station endpoint: its path and how its requests and responses (or, for a
 * websocket, the messages of each direction) are written as JSON.
 */
interface ServiceMetaInfo<Request : Any, Response : Any> {
  val endpoint: String
  val requestSerializer: KSerializer<Request>
  val responseSerializer: KSerializer<Response>
}

/**
 * A [ServiceMetaInfo] of kotlinx.serialization types.
 */
abstract class KotlinServiceMetaInfo<Request : Any, Response : Any>(
  override val requestSerializer: KSerializer<Request>,
  override val responseSerializer: KSerializer<Response>,
) : ServiceMetaInfo<Request, Response>
