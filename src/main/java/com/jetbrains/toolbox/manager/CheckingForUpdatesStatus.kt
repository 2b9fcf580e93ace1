/*
 * Records whether an update check is running and, optionally, why.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.ModelUpdateReason

data class CheckingForUpdatesStatus(
    val running: Boolean,
    val reason: ModelUpdateReason? = null
)
