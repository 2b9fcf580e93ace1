/*
 * Fieldless singleton Marker request, tagged with the serial name "forceSubmitStatistics".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@SerialName("forceSubmitStatistics")
@Serializable
object ForceSubmitStatisticsRequest : Marker()
