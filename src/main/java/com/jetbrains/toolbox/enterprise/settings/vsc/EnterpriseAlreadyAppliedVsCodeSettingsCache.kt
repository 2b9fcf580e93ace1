/*
 * Gives a distinct cache type for lists of SettingEntry, passing the given CacheManager unchanged
 * to EnterpriseCacheManager.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.vscode.enterprise.configuration.SettingEntry

class EnterpriseAlreadyAppliedVsCodeSettingsCache(cacheManager: CacheManager<List<SettingEntry>>) :
    EnterpriseCacheManager<List<SettingEntry>>(cacheManager)
