/*
 * Serializable value holding a repository's HTTP and SSH addresses; only sshUrl is readable.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable

data class SpaceRepoUrls(private val httpUrl: String, private val sshHost: String, val sshUrl: String)
