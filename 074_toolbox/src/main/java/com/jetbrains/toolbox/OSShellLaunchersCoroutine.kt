/*
 * Suspending Channel extension that calls launch on the OSShellLaunchers type itself, passing it
 * the given instance.
 */
package com.jetbrains.toolbox

public suspend fun Channel.OSShellLaunchersCoroutine(shellLaunchers : OSShellLaunchers) {
	OSShellLaunchers.launch(shellLaunchers);
}
