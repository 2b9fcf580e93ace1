package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting

/**
 * settings that will be updated after tool relaunch
 * null means the tool has no new setting (remains unchanged)
 */
data class EnterpriseToolUpdates(
    val vmOptions: List<EnterpriseSetting>? = null,
    val disabledPlugins: List<EnterpriseSetting>? = null,
    val notDisabledPlugins: List<EnterpriseSetting>? = null,
    val requiredPlugins: List<EnterpriseSetting>? = null,
)
