/*
 * Fieldless singleton Marker request, tagged with the serial name "getApplicationStatuses".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@SerialName("getApplicationStatuses")
@Serializable
object ApplicationStatusesRequest : Marker()
