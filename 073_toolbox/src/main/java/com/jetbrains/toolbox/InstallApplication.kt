/*
 * Request naming an application and a version, serialized under the "installApplication" name.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("installApplication")
@Suppress("unused")
public class InstallApplication(
    public val name: String,
    public val version: String,
) : RequestBase()
