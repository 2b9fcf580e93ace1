package com.jetbrains.toolbox

/**
 * Action passed to notifyApplication that tells a listener that [application] was restarted.
 */
internal fun applicationRestartAction(application: Application): suspend ApplicationListener.() -> Unit = {
  onApplicationRestart(application)
}
