/*
 * Request with no fields, serialized under the "getStorage" name; every use shares one instance.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("getStorage")
@Suppress("unused")
public object GetStorage : RequestBase()
