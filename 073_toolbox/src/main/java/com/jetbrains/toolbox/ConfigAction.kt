/*
 * Request with no fields, serialized under the "config" name; every use shares one instance.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("config")
@Suppress("unused")
public object ConfigAction : RequestBase()
