/*
 * Wraps a single string value, shaped like NamedValue but a separate type.
 */
package com.jetbrains.toolbox

import c.b.Serializable

@Serializable
data class TaggedValue(val value: String) : ConfigBase()
