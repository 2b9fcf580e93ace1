/*
 * Wraps a list of strings as a serializable value; the list is visible only inside the class.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class StringList
constructor(
  private val items: List<String>
)
