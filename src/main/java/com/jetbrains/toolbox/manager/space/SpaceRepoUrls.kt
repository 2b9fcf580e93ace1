/*
 * Serializable holder for a repository's HTTP URL, SSH host and SSH URL.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepoUrls(
  private val httpUrl: String,
  private val sshHost: String,
  val sshUrl: String,
)
