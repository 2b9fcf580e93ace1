/*
 * Fetches provider data and resets settings before dispatching the stored trigger to the
 * coordinator.
 */
package com.jetbrains.toolbox

internal class UpdateTriggerTask(
    private val coordinator: UpdateCoordinator,
    private val trigger: UpdateTrigger
) : () -> Unit {

    override fun invoke() = refresh()

    fun refresh() {
        coordinator.provider.fetchData()
        coordinator.settings.reset()

        coordinator.dispatchUpdateOf(trigger)
    }
}
