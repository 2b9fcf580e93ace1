package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicy

/**
 * Policy pass-through.
 * Returns the original policy unchanged — no filtering.
 */
internal fun passthroughPolicy(
    policy: PluginPreventionPolicy,
    installedPluginIds: Set<String>,
): PluginPreventionPolicy = policy
