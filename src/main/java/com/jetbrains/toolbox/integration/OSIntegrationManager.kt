package com.jetbrains.toolbox.integration

import okio.Path

/**
 * Every member is abstract, so each platform implementation must supply all of them.
 */
interface OSIntegrationManager {
    fun runToolboxApp(): Boolean

    /**
     * Attempt to open a link using default browser.
     */
    fun openUrl(url: String)

    /**
     * Open log file in default text editor.
     */
    fun openLogFile()
    /**
     * Typed as an okio Path, so it can be passed directly to openPath or editFile.
     */
    val logFile: Path

    /**
     * Both lookups default to "idea.log"; one yields the found Path or null, the other only a
     * Boolean.
     */
    suspend fun toolLogFileExists(path: Path, logFileName: String = "idea.log"): Path?
    suspend fun locateToolLogFile(path: Path, logFileName: String = "idea.log"): Boolean

    /**
     * Open path in file manager.
     */
    fun openPath(path: Path)

    /**
     * Edit text file using default editor.
     */
    fun editFile(path: Path)

    /**
     * Get the name of user's default file manager.
     */
    val fileManagerName: String

    /**
     * Open the Proxy Settings tab from os settings
     */
    fun openSystemProxySettings()

    /**
     * Put the provided location on the user's PATH
     */
    fun addLocationToPath(location: Path): Boolean

    /**
     * The program's own executable, as other programs (AI clients, IDEs) start it.
     */
    val applicationExecutable: Path
        get() = com.jetbrains.toolbox.getApplicationExecutable()

    /**
     * The directory the program is installed in (the bundle on macOS), which holds what ships with
     * it, such as the daemon's archive.
     */
    val installationPath: Path
        get() = com.jetbrains.toolbox.StandardPaths.applicationDir
}
