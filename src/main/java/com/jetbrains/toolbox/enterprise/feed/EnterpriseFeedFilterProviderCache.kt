/*
 * Wraps the feed filter cache so that leaving the organization can reset it through
 * EnterpriseCacheManager.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.manager.CacheManager

class EnterpriseFeedFilterProviderCache(cache: CacheManager<FeedFilter>) : EnterpriseCacheManager<FeedFilter>(cache)
