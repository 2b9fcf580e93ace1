package com.jetbrains.toolbox

import c.b.Serializable
import c.b.SerialName

/** Start login to Jetbrains Account */
@Serializable
@SerialName("jbAccountLogin")
object AccountLoginRequest : RequestBase()
