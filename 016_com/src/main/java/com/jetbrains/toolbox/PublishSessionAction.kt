package com.jetbrains.toolbox

/**
 * A function object that calls onMigrate with the session and the target's current app, read when
 * invoked.
 */
class PublishSessionAction(
    private val session: InstalledApp,
    private val target: ToolboxItemState,
) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) {
        applyTo(installer)
    }

    fun applyTo(installer: BaseInstaller) {
        installer.onMigrate(session, target.getCurrent())
    }
}
