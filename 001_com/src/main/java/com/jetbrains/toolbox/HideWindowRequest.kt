package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

/**
 * Tells toolbox backend to hide the window.
 */
@Serializable
@SerialName("hideWindow")
object HideWindowRequest: SerializableBase()
