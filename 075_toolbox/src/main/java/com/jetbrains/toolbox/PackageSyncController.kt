/*
 * Rewrites install scripts whenever the file cache, the config state or the update reasons signal
 * a change. Each signal launches a new coroutine that walks all repository items and skips any
 * that are disabled or blocked.
 */
package com.jetbrains.toolbox

class PackageSyncController(
       private val repository: AppContext,
       private val installer: PackageInstaller,
       fileCache: FileItemCache,
       config: Config,
       updateChecker: UpdateChecker) {
    init {
        val provider = fileCache.getEntries()
        provider.addListener { subscribeListeners() }

        val namesupport = config.getStateListeners()
        namesupport.addListener { subscribeListeners() }
    
        val reasons = updateChecker.getUpdateReasons()
        reasons.addListener { subscribeListeners() }
    }

    private fun subscribeListeners() {
        // The item list is read inside the coroutine, so each run sees the repository state at the
        // moment it executes.
        CoroutineLauncher.launch {
            for (item in repository.state.items) {
                refreshPackage(item)
            }
        }
    }

    private fun refreshPackage(state: UpdateState) {
        if (state.isDisabled() || state.isBlocked()) {
            return
        }
        installer.writeScript(state.current)
    }
}
