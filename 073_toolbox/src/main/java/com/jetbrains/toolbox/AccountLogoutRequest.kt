package com.jetbrains.toolbox

import c.b.Serializable
import c.b.SerialName

/** Logout from Jetbrains Account */
@Serializable
@SerialName("jbAccountLogout")
object AccountLogoutRequest : RequestBase()
