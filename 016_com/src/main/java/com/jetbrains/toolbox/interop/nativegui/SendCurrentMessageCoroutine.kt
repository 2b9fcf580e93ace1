/*
 * Reads the reply for action.holder via TrayBootstrap and passes it to action.scope.
 */
package com.jetbrains.toolbox.interop.nativegui

internal suspend fun SendCurrentMessageCoroutine(action:LaunchAction){
  val response = TrayBootstrap.readPairReply(action.holder)
  action.scope.a(response)
}
