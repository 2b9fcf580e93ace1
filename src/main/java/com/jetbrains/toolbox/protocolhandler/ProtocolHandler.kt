/*
 * Contract for URI handlers: canHandle selects, handle acts, and UI mode defaults off.
 */
package com.jetbrains.toolbox.protocolhandler

import java.net.URI

interface ProtocolHandler {
  suspend fun canHandle(uri: URI): Boolean

  val impliesUiMode: Boolean
    get() = false

  suspend fun handle(uri: URI)
}
