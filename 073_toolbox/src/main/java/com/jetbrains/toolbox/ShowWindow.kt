/*
 * Declares showWindow as a singleton request object that carries no fields.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("showWindow")
object ShowWindow : RequestBase()
