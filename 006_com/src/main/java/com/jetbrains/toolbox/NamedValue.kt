/*
 * Wraps a single string value that is fixed at construction.
 */
package com.jetbrains.toolbox

import c.b.Serializable

@Serializable
data class NamedValue(val value: String) : ConfigBase()
