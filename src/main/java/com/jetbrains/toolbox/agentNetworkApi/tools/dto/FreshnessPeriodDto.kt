/*
 * Pairs a freshness state with the instant it lasts until.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The instant travels as an ISO-8601 string.
 */
@Serializable
data class FreshnessPeriodDto(
  val freshness: FreshnessDto,
  @Serializable(InstantIso8601Serializer::class)
  val until: Instant,
)
