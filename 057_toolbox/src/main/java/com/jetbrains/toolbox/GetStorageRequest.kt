/*
 * Fieldless singleton Marker request, tagged with the serial name "getStorage".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@SerialName("getStorage")
@Serializable
object GetStorageRequest : Marker()
