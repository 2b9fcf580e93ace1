/*
 * Shows a job notification by handing the call to the wrapped IdeNotification's showNotification.
 */
package com.jetbrains.toolbox.intellij

class NewJobNotification(private val info: IdeNotification) {
  suspend fun show() {
    info.showNotification()
  }
}
