package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Defines a range of IDE build numbers.
 * Both [start] and [endInclusive] are inclusive.
 */
@Serializable
data class BuildRange(
  @JsonNames("from") override val start: BuildNumber,
  @JsonNames("to") override val endInclusive: BuildNumber
) : ClosedRange<BuildNumber>
