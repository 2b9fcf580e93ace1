/*
 * Fieldless singleton Marker request, tagged with the serial name "hideWindow".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@SerialName("hideWindow")
@Serializable
object HideWindowRequest : Marker()
