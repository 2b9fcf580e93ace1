/*
 * Marker request with an application id, a source and JSON parameters defaulting to null, tagged
 * "activateApplication".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject

@SerialName("activateApplication")
@Serializable
class ActivateApplicationRequest(val applicationId: String, val source: String, val parameters: JsonObject? = null) : Marker()
