/*
 * Holds include and exclude string lists, each defaulting to empty, so either may be absent when
 * decoding.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class StringLists
constructor(
  private val includes: List<String> = listOf(),
  val excludes: List<String> = listOf()
)
