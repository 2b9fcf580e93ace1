/*
 * Calls start() on its ShellLaunchersHost for each UpdateReason, without reading the reason.
 */
package com.jetbrains.toolbox

internal class ShellLaunchersItemCoroutine
(
    private val owner: ShellLaunchersHost,
) {
    suspend operator fun invoke(item: UpdateReason) {
        owner.start()
    }
}
