/*
 * Combines the advanced setting with an environment override that can only turn daemon health
 * reporting off.
 */
package com.jetbrains.toolbox.settings

/**
 * The check ignores case; null or any other value gives false.
 */
internal fun isDaemonHealthReportingForcedDisabled(environmentValue: String? = System.getenv("TOOLBOX_DISABLE_DAEMON_HEALTH_REPORTING")): Boolean =
    environmentValue.equals("true", ignoreCase = true)

internal fun SelfSettings.isDaemonHealthReportingEnabled(forcedDisabled: Boolean): Boolean = advanced.daemonHealthReportingEnabled && !forcedDisabled
