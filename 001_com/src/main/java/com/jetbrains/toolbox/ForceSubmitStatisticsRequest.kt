package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

/**
 * Tells backend to immediately submit statistics.
 */
@Serializable
@SerialName("forceSubmitStatistics")
object ForceSubmitStatisticsRequest : SerializableBase()
