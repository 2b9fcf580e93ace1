/*
 * An immutable snapshot of application items, patch items and services, published as a single
 * value by RemoteApplications.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class RemoteFeed(
    val items: List<RemoteFeedItem>,
    val patches: List<RemotePatchItem>,
    val services: List<ServiceInfo>
)
