package com.jetbrains.toolbox

import c.b.Serializable
import c.b.SerialName

/** Ask Toolbox to shutdown */
@Serializable
@SerialName("quitApplication")
object QuitApplicationRequest : RequestBase()
