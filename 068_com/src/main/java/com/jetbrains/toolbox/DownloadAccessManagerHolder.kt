/*
 * Declares a bodiless class whose constructor takes a SettingsManager.
 */
package com.jetbrains.toolbox

class DownloadAccessManagerHolder(settingsManager: SettingsManager)
