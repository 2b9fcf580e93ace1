/*
 * Holds one repository's HTTP URL, SSH host and SSH URL as a serializable value.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so decoding fails when any key is missing.
 */
@Serializable
data class SpaceRepoUrls(
    val httpUrl: String,
    val sshHost: String,
    val sshUrl: String
)
