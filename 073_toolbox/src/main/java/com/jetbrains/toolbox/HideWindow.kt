/*
 * Request with no fields, serialized under the "hideWindow" name; every use shares one instance.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("hideWindow")
@Suppress("unused")
public object HideWindow : RequestBase()
