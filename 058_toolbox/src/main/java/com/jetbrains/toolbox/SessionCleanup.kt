/*
 * Runs performUninstall for one version selector within a download task, then releases the install
 * manager and finishes that task, even if the uninstall throws.
 */
package com.jetbrains.toolbox

private class SessionCleanup(private val app: AppManager, private val item: VersionSelector, private val session: DownloadTask) : () -> Unit {
    override fun invoke() {
        runSession()
    }

    private fun runSession() {
        try {
            app.performUninstall(item, session)
        } finally {
            AppManager.getInstallManager(app).release()
            session.finish()
        }
    }

}
