/*
 * Marker request holding a target version and a channel, tagged "downgradeApplication".
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@SerialName("downgradeApplication")
@Serializable
class DowngradeApplicationRequest(val version: String, val channel: String) : Marker()
