package com.jetbrains.toolbox.rpc

import kotlin.reflect.KClass
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.krpc.server.KrpcServer

/**
 * One service the agent serves: its interface and how to make the implementation for a
 * connection.
 */
class ToolboxRPCFactory<@Rpc T : Any>(
  val clazz: KClass<T>,
  private val create: () -> T,
) {
  fun registerIn(server: KrpcServer) = server.registerService(clazz, create)
}
