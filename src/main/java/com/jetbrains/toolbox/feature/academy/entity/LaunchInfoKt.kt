/*
 * Maps the client LaunchInfoDto onto a LaunchInfo, passing its three fields across by name.
 */
@file:JvmName("LaunchInfoKt")

package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.feature.academy.client.LaunchInfoDto

fun LaunchInfoDto.toLaunchInfo() =
    LaunchInfo(supportedTools = supportedTools, minToolVersion = minToolVersion, minPluginVersion = minPluginVersion)
