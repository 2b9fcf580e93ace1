package com.jetbrains.toolbox

/**
 * When the startup task fires, hand a follow-up coroutine to the dispatcher.
 *
 * @property manager update manager parent.
 */
internal class UpdateStartupTask(val manager: UpdateManager2) {
    suspend operator fun invoke(value: Unit) {
        Dispatcher.instance.submit(ItemRemovalCoroutine(this))
    }
}
