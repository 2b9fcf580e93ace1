/*
 * Passes a ByteMessage unchanged to the dispatcher's service.
 */
package com.jetbrains.toolbox.interop.nativegui

internal suspend fun SendBufferCoroutine(dispatcher:ResultDispatcher, message:ByteMessage){
  dispatcher.service.a(message)
}
