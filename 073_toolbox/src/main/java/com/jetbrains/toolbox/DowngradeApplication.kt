/*
 * Request naming an application and a version, serialized under the "downgradeApplication" name.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("downgradeApplication")
public class DowngradeApplication(
    public val name: String,
    public val version: String,
) : RequestBase()
