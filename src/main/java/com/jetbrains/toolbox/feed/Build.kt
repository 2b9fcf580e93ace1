/*
 * Describes one build in the feed: its number, optional release and expiry times, optional extra
 * sections, and a required list of distributions.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Only number and distributions have no defaults, so decoding fails when either key is absent;
 * both timestamps use ISO 8601 local date-time text with no time zone.
 */
@Serializable
data class Build(
  @Serializable(with = BuildNumberSerializer::class) val number: BuildNumber,
  val whatsNew: WhatsNew? = null,
  @Serializable(with = LocalDateTimeIso8601Serializer::class) val released: LocalDateTime? = null,
  @Serializable(with = LocalDateTimeIso8601Serializer::class) val expires: LocalDateTime? = null,
  val reSharperData: ReSharperData? = null,
  val remoteDevelopment: RemoteDevelopment? = null,
  val distributions: List<Distribution>
)
