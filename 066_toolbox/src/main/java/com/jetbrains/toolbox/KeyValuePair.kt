/*
 * Holds a name and a value, compared and hashed by both fields.
 */
package com.jetbrains.toolbox

data class KeyValuePair(val name: String, val value: String)
