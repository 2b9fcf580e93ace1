/*
 * Fetches the reply for request through TrayBootstrap and passes it to dispatcher.service.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlin.rX

internal suspend fun ForwardMessageCoroutine(dispatcher:FeedEventDispatcher, request: rX){
  val response = TrayBootstrap.readPairReply(request)
  dispatcher.service.a(response)
}
