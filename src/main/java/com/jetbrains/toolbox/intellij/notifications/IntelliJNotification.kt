package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * A notification that a running IDE shows to its user, sent to the IDE's local server under
 * [apiPath]; [handle] acts on the user's answer.
 */
interface IntelliJNotification {
  val toolInstance: ToolInstance

  val apiPath: String

  fun toApiNotification(): IntelliJApiNotification

  fun handle(response: IntelliJNotificationApiResponse)
}
