/*
 * Calls start() on its ShellLaunchersHost for each ShellLaunchersEvent, whatever the event holds.
 */
package com.jetbrains.toolbox

internal class ShellLaunchersStartCoroutine
(
    private val owner: ShellLaunchersHost,
) {
    suspend operator fun invoke(event: ShellLaunchersEvent) {
        owner.start()
    }
}
