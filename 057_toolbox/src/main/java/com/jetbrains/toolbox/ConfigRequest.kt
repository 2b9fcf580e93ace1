/*
 * Fieldless singleton Marker request, tagged with the serial name "config".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@SerialName("config")
@Serializable
object ConfigRequest : Marker()
