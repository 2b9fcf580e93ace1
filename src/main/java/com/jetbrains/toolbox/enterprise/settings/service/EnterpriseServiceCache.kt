/*
 * Keeps the server's list of services by reusing the generic enterprise cache manager without
 * adding anything.
 */
package com.jetbrains.toolbox.enterprise.settings.service

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.manager.CacheManager

class EnterpriseServiceCache(cache: CacheManager<List<ServiceV2>>) : EnterpriseCacheManager<List<ServiceV2>>(cache)
