/*
 * Marker request with a group, an event id and required JSON data, tagged "fusEvent".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

@SerialName("fusEvent")
@Serializable
class FusEventRequest(val group: String, val eventId: String, val data: JsonObject) : Marker()
