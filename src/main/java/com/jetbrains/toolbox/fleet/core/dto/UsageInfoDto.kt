/*
 * Serializable container holding the list of per-user entries that make up usage info.
 */
package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageInfoDto(val users: List<UserInfoDto>)
