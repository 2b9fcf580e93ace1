/*
 * Gives a distinct cache type for sets of strings; the extension installer reads this set and adds
 * to it.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.manager.CacheManager

class EnterpriseAlreadyInstalledExtensionsCache(cacheManager: CacheManager<Set<String>>) :
    EnterpriseCacheManager<Set<String>>(cacheManager)
