package com.jetbrains.toolbox

/**
 * Action passed to notifyApplication that tells a listener about [application].
 */
internal fun applicationNotifyAction(application: Application): suspend ApplicationListener.() -> Unit = {
  onApplicationNotify(application)
}
