package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

/**
 * Asks backend to return its current internal state.
 */
@Serializable
@SerialName("getStorage")
object GetStorageRequest: SerializableBase()
