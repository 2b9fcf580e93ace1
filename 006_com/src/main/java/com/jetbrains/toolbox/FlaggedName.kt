/*
 * Pairs a name with an enabled flag, both fixed at construction.
 */
package com.jetbrains.toolbox

import c.b.Serializable

@Serializable
data class FlaggedName(val enabled: Boolean, val name: String) : ConfigBase()
