package com.jetbrains.toolbox.tools

/**
 * Tags the application allowing switching between installations when detected.
 */
object CanChangeInstallationOnDetected : ApplicationTag
