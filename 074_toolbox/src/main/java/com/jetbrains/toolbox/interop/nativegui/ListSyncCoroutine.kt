package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApiHost
import com.jetbrains.toolbox.LaunchArguments
import kotlin.jvm.internal.Ref

/**
 * Hands the launch arguments to InteropBootstrap together with the API host.
 */
internal class ListSyncCoroutine(
    private val launchArguments: LaunchArguments,
    private val apiHost: Ref.ObjectRef<ApiHost>,
) {
    suspend operator fun invoke() {
        val commands = listOf(launchArguments.args)
        InteropBootstrap.handleCommandArgs(commands, apiHost.element)
    }
}
