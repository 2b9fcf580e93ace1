/*
 * Request carrying an event id, an event name and free-form JSON object data, serialized under the
 * "fusEvent" name.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

@Serializable
@SerialName("fusEvent")
@Suppress("unused")
public class FusEvent(
    public val eventId: String,
    public val eventName: String,
    public val eventData: JsonObject,
) : RequestBase()
