/*
 * Calls start() on its ShellLaunchersHost for each pair of ProjectSettings2 values, without
 * reading either value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2
import kotlin.Pair

internal class ShellLaunchersPairCoroutine
(
    private val owner: ShellLaunchersHost,
) {
    suspend operator fun invoke(pair: Pair<ProjectSettings2, ProjectSettings2>) {
        owner.start()
    }
}
