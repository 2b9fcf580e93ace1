/*
 * Each event from the file storage, the app context or the update scheduler starts a new pass over
 * the store's items. The pass saves the current app of every item that is neither ready nor
 * unavailable. Constructing the object sets up all three subscriptions.
 */
package com.jetbrains.toolbox

class EventWiring(
	private val store: Environment,
	private val dispatcher: LockedFileStore,
	fileStorage: FileStorage,
	appContext: AppContext,
	updateScheduler: UpdateScheduler2
) {
	init {
		fileStorage.getEvents().subscribe { registerListeners() }
		appContext.getEvents().subscribe { registerListeners() }
		updateScheduler.getEvents().subscribe { registerListeners() }
	}

	private fun registerListeners() {
		Dispatcher.launch {
			for (state in store.getState().getItems()) {
				processItem(state)
			}
		}
	}

	private fun processItem(state: ToolboxItemState) {
		if (state.isReady() || state.isUnavailable())
			return
		dispatcher.saveFile(state.getCurrent())
	}
}
