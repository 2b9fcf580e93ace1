package com.jetbrains.toolbox

/**
 * Action passed to notifyApplication that tells a listener that [application] was closed.
 */
internal fun applicationCloseAction(application: Application): suspend ApplicationListener.() -> Unit = {
  onApplicationClose(application)
}
