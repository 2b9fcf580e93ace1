/*
 * Derives the exposed feed from the remote feed, recomputing through mapState on each emission.
 * Each remote feed is wrapped in an anonymous FeedV1 that drops the toolbox application's own
 * items and keeps only patches for the current platform's OS, then converted with toV2. Services
 * and plugins pass through unchanged.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.feed.logic.currentToolPlatform
import com.jetbrains.toolbox.feed.toV2
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.WellKnownApplications

import kotlinx.coroutines.flow.StateFlow

class FeedProviderImpl(remoteApplications: RemoteApplicationsAccess) : FeedProvider {
    override val feed: StateFlow<FeedV2> = remoteApplications.remoteFeed.mapState { f ->
        (object : FeedV1 {
            override val feedItems: List<RemoteFeedItem> = f.items.filterNot { it.applicationType == WellKnownApplications.toolbox }
            override val services: List<Service> = f.services
            override val plugins: List<Plugin> = f.plugins
            // Patches built for other operating systems are removed here.
            override val patches: List<RemotePatchItem> = f.patches.filter { it.os == currentToolPlatform.os }
        }).toV2()
    }
}
