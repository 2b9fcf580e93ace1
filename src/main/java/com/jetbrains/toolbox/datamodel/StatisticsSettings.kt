/*
 * Holds one serializable flag, stored under the serialized name "allow".
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the field is absent, decoding leaves it false.
 */
@Serializable
data class StatisticsSettings(@SerialName("allow") var enabled: Boolean = false)
