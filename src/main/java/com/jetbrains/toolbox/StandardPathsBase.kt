package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import java.io.File

/**
 * Holds all well-known paths
 */
open class StandardPathsBase(private val toolboxDirName: String) : WellKnownPaths {

    final override val home: Path = System.getProperty("user.home").toPath()
    private val fileSystem = FileSystem.SYSTEM
    private val separator = File.separator
    /**
     * The platform-dependent path separator used by the system
     */
    val pathSeparator: String = File.pathSeparator

    private val appData: Path

    /**
     * Directory where installed applications are listed (Start Menu programs, /Applications, desktop entries)
     */
    val ApplicationsLocationFile: Path

    /**
     * Local application data directory, overridable with the toolbox.localAppData.path property.
     */
    final override val localAppData: Path by lazy {
        // A set property is used as given, while blank environment variables fall back to the
        // home-relative default.
        System.getProperty("toolbox.localAppData.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: home.resolve("AppData/Local")
            OS.Type.Mac -> home.resolve("Library/Application Support")
            OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
        }
    }

    /**
     * Roaming application data directory on Windows, an empty path elsewhere.
     * Overridable with the toolbox.roamingAppData.path property.
     */
    open val RoamingAppData: Path by lazy {
        System.getProperty("toolbox.roamingAppData.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: home.resolve("AppData/Roaming")
            // Callers get an empty path rather than null on macOS and Linux.
            OS.Type.Mac, OS.Type.Linux -> "".toPath()
        }
    }

    val LinuxToolboxIcon: Path get() = toolboxDataLocation.resolve("toolbox.svg")

    final override val toolboxDataLocation: Path

    final override val userInstallPath: Path

    val PluginDataPath: Path

    override val systemInstallPath: Path by lazy {
        System.getProperty("toolbox.systemInstall.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFiles) ?: "C:\\Program Files\\").toPath()
            OS.Type.Mac -> "/Applications".toPath()
            OS.Type.Linux -> "/usr/local/bin/".toPath()
        }
    }

    override val additionalSystemInstallPaths: List<Path> by lazy {
        // On every OS the override is split on ';', and it fully replaces the Windows default.
        System.getProperty("toolbox.additionalSystemInstall.path")?.split(";")?.map { it.toPath() } ?: when (OS.type) {
            OS.Type.Windows -> listOfNotNull(getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFilesX86)?.toPath())
            OS.Type.Mac, OS.Type.Linux -> emptyList()
        }
    }

    /**
     * Returns the absolute path to the user configuration folder. The value of this path varies
     * depending on the detected OS.<br></br>
     * On Windows it is the local application data folder<br></br>
     * On macOS it is userHomeDir/Library/Preferences<br></br>
     * On Linux it is XDG_CONFIG_HOME or userHomeDir/.config<br></br></br>
     */
    val ConfigLocationFile: Path
    final override val toolboxCacheLocation: Path

    /**
     * The backup folder of Toolbox inside its cache location
     */
    val toolboxBackupDir: Path

    final override val applicationDir: Path
    val ApplicationFile: Path

    val okioTempDir = System.getProperty("java.io.tmpdir").toPath()

    /**
     * Order matters: appData feeds ApplicationsLocationFile, toolboxDataLocation must precede
     * PluginDataPath and toolboxCacheLocation, which precedes toolboxBackupDir, and applicationDir
     * precedes ApplicationFile. home must stay declared above this block.
     */
    init {
        // On Windows this uses the APPDATA variable, while RoamingAppData and configHome ask the
        // known-folder API.
        appData = System.getProperty("toolbox.appData.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath() ?: home.resolve("AppData/Roaming")
            OS.Type.Mac -> home.resolve("Library/Application Support")
            OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
        }

        ApplicationsLocationFile = System.getProperty("toolbox.applicationsLocation.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows -> appData.resolve("Microsoft")
                .resolve("Windows")
                .resolve("Start Menu")
                .resolve("Programs")
            OS.Type.Mac -> "/Applications".toPath()
            OS.Type.Linux -> home.resolve(".local").resolve("share").resolve("applications")
        }

        // This forces the lazy localAppData during construction, so toolbox.localAppData.path must
        // be set before the object is created.
        toolboxDataLocation = localAppData.resolve("JetBrains").resolve(toolboxDirName)

        userInstallPath = System.getProperty("toolbox.userInstall.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_UserProgramFiles) ?: "${localAppData}\\Programs").toPath()
            OS.Type.Mac -> System.getProperty("user.home").toPath().resolve("Applications")
            // This uses the literal "Toolbox", not toolboxDirName.
            OS.Type.Linux -> localAppData.resolve("JetBrains").resolve("Toolbox").resolve("apps")
        }

        PluginDataPath = toolboxDataLocation.resolve("plugins")

        ConfigLocationFile = System.getProperty("toolbox.configLocation.path")?.toPath() ?: when (OS.type) {
            // On Windows configuration shares the local data directory, while configHome points to
            // the roaming one.
            OS.Type.Windows -> localAppData
            OS.Type.Mac -> home.resolve("Library").resolve("Preferences")
            OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".config")
        }

        toolboxCacheLocation = System.getProperty("toolbox.cacheLocation.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows -> toolboxDataLocation.resolve("cache")
            OS.Type.Mac -> home.resolve("Library/Caches/JetBrains/${toolboxDirName}")
            OS.Type.Linux -> {
                val cacheDirectory = System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".cache")
                cacheDirectory.resolve("JetBrains")
                        .resolve(toolboxDirName)
            }
        }

        toolboxBackupDir = toolboxCacheLocation.resolve("backup")

        // On macOS the working directory is inside the app bundle, two levels below the bundle root
        applicationDir = System.getProperty("toolbox.application.path")?.toPath() ?: when (OS.type) {
            // Throws if the executable path has no parent.
            OS.Type.Windows -> ProcessHandle.current().info().command().get().toPath().parent!!
            // For a working directory like /Applications/X.app/Contents/MacOS this gives
            // /Applications/X.app. A directory with fewer than two parents throws here.
            OS.Type.Mac -> System.getProperty("user.dir").toPath().parent!!.parent!!
            OS.Type.Linux -> System.getProperty("user.dir").toPath()
        }

        ApplicationFile = System.getProperty("toolbox.applicationFile.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows, OS.Type.Linux -> applicationDir.resolve("jetbrains-toolbox")
            OS.Type.Mac -> applicationDir.resolve("Contents")
                .resolve("MacOS")
                .resolve("jetbrains-toolbox")
        }
    }

    /**
     * Read again on every access, unlike the values set in init.
     */
    val DesktopLocation: Path
        get() = System.getProperty("toolbox.desktopLocation.path")?.toPath() ?: home.resolve("Desktop")

    /**
     * Existing "applications" folders of the XDG data directories, followed by the applications location
     */
    val ApplicationDirs: List<Path>
        get() = xdgDataDirs.map { it.resolve("applications") }.filter { fileSystem.exists(it) } + ApplicationsLocationFile

    /**
     * A getter, so the property and the environment are read again on every access.
     */
    val ToolboxSystemDataLocation: Path
        get() = System.getProperty("toolbox.systemDataLocation.path")?.toPath() ?: when (OS.type) {
            OS.Type.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramData) ?: "C:/ProgramData").toPath()
                .resolve("JetBrains/$toolboxDirName")
            OS.Type.Mac -> "/Library/Application Support/JetBrains/$toolboxDirName".toPath()
            // The directory name is lowercased, e.g. "Toolbox" gives /usr/share/jetbrains-toolbox.
            OS.Type.Linux -> "/usr/share/jetbrains-${toolboxDirName.lowercase()}".toPath()
        }

    /**
     * These properties read no toolbox.* override. They are initialized after the init block, in
     * declaration order, so dataHome must stay below configHome and logsHome below cacheHome.
     */
    override val configHome: Path = when (OS.type) {
        OS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: home.resolve("AppData/Roaming")
        OS.Type.Mac -> home.resolve("Library/Application Support")
        OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".config")
    }

    override val cacheHome: Path = when (OS.type) {
        OS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: home.resolve("AppData/Local")
        OS.Type.Mac -> home.resolve("Library/Caches")
        OS.Type.Linux -> System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".cache")
    }

    override val dataHome: Path = when (OS.type) {
        OS.Type.Windows -> configHome
        OS.Type.Mac -> configHome
        OS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
    }

    override val logsHome: Path = when (OS.type) {
        OS.Type.Windows -> cacheHome
        OS.Type.Mac -> home.resolve("Library/Logs")
        OS.Type.Linux -> cacheHome
    }

    /**
     * This uses appData and ConfigLocationFile from the init block. On Linux without overrides it
     * gives ~/.config/JetBrains/VSCode.
     */
    val VSCodeConfigDir: Path = when (OS.type) {
        OS.Type.Windows -> appData
        OS.Type.Mac -> appData
        OS.Type.Linux -> ConfigLocationFile
    }.resolve("JetBrains").resolve("VSCode")

    /**
     * Absolute, existing directories from XDG_DATA_DIRS, or the standard defaults when the variable is unset or empty
     */
    private val xdgDataDirs: List<Path>
        get() {
            val fromEnv = System.getenv("XDG_DATA_DIRS")
            if (fromEnv.isNullOrEmpty()) {
                // The defaults are returned without an existence check.
                return arrayOf("/usr/local/share", "/usr/share").map { it.toPath() }
            }
            // Relative and empty entries are dropped, and duplicates keep their first position.
            // With "/a::rel:/a" only /a remains, and only if it exists.
            return fromEnv.split(':')
                .filter { it.isNotEmpty() && it.startsWith('/') }
                .distinct()
                .map { it.toPath() }
                .filter { fileSystem.exists(it) }
        }
}

/** A Windows known folder (Program Files, Local AppData, ...); null where the shell cannot tell it. */
private fun getKnownFolderPathOrNull(folderId: Guid.GUID): String? =
    try {
        Shell32Util.getKnownFolderPath(folderId)
    } catch (e: Exception) {
        null
    }
