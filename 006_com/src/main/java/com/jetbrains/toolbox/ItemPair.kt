/*
 * Holds one FeedItem together with one ServiceConfig as a single ConfigBase value, each field
 * annotated with its own serializer class.
 */
package com.jetbrains.toolbox

import c.b.Gq
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.FeedItemSerializer
import com.jetbrains.toolbox.model.ServiceConfig
import com.jetbrains.toolbox.model.ServiceConfigSerializer

/**
 * As a data class, equals and hashCode depend on both key and value, and neither field can be
 * reassigned.
 */
@Gq
data class ItemPair(
	@Gq(FeedItemSerializer::class)
	val key: FeedItem,
	@Gq(ServiceConfigSerializer::class)
	val value: ServiceConfig
):ConfigBase()
