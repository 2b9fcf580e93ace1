package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChange

/**
 * Action passed to notifyApplication that tells a listener about [application] together with the
 * application held by [change], read when the action runs.
 */
internal fun applicationNotifyWithSettingsAction(
  application: Application,
  change: ApplicationChange
): suspend ApplicationListener.() -> Unit = {
  onApplicationNotifyWithSettings(application, change.application())
}
