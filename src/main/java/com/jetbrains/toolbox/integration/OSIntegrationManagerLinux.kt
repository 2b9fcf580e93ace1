/*
 * Installs and integrates the application on a Linux desktop. It copies the running executable
 * (the APPIMAGE path, else the application file) into a bin directory under the data location. It
 * writes .desktop entries for the applications menu and autostart, and registers the jetbrains URL
 * scheme through xdg-mime. It also opens paths, URLs and proxy settings with whichever desktop
 * tools are found. ensureOSIntegration is the entry point: while the executable is outside the bin
 * directory it installs, starts the copy and throws to end startup; otherwise it writes the icon,
 * the menu entry and then the autostart entry.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessor
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * executable is the source copied by safeInstall and the path tested against the bin directory, so
 * an AppImage install copies the AppImage file itself.
 */
class OSIntegrationManagerLinux(
	override val fileSystem: FileSystem,
	override val commandLine: CommandLine,
	override val coroutineScope: CoroutineScope,
	override val logFile: Path,
	private val shellEnvironment: ShellEnvironment,
	private val dotDesktopAccessor: DotDesktopAccessor,
	private val updateIconCache: () -> Unit,
	override val processRunner: ProcessRunner,
	private val executable: Path = shellEnvironment.get("APPIMAGE")?.toPath() ?: StandardPaths.applicationFile
) : OSIntegrationManagerImpl() {

	private fun installDesktopFileTo(
			dotDesktopAccessor: DotDesktopAccessor,
			path: Path,
			minimized: Boolean,
		) {
			// The same file name is deleted by uninstall and ensureAutorun(false) and passed to
			// xdg-mime, so all four must change together.
			val dotDesktop = path / "jetbrains-toolbox.desktop"
			val appImage = System.getenv("APPIMAGE") ?: StandardPaths.applicationFile.toString()
			val toolboxExecPath = if (minimized) "$appImage --minimize" else "$appImage %u"
			val iconPath = StandardPaths.toolboxDataLocation / "toolbox.svg"
			// These keys are passed on every call as the entry's required values, separately from
			// customizableFields below.
			val updatedDotDesktop = mutableMapOf(
				"Icon" to iconPath.toString(),
				"Exec" to toolboxExecPath,
				"Version" to "1.0",
				"Type" to "Application",
				"Categories" to "Development",
				"Name" to "JetBrains Toolbox",
				"StartupWMClass" to "jetbrains-toolbox",
				"Terminal" to "false",
				// protocol handler for jetbrains://*
				"MimeType" to "x-scheme-handler/jetbrains;",  // Don't remove trailing semicolon!
				"X-GNOME-Autostart-enabled" to "true"
			)

			val customizableFields = mapOf(
				"StartupNotify" to "false",
				"X-GNOME-Autostart-Delay" to "10",
				"X-MATE-Autostart-Delay" to "10",
				"X-KDE-autostart-after" to "panel"
			)

			dotDesktopAccessor.ensureDotDesktopFile(
				dotDesktop,
				updatedDotDesktop,
				customizableFields
			)

			Logger.info("Installed .desktop file to $dotDesktop")

			// make the jetbrains:// protocol a default handler
			Logger.info("Adding jetbrains:// protocol handler to mimeapps.list")

			// A missing xdg-mime or a failing call is only logged, so the .desktop file stays
			// installed even without the scheme handler.
			try {
				val xdgMime = StandardPaths.findExecutable("xdg-mime")
					?: errorResult("Failed to find xdg-mime executable")
				processRunner.executeProcessAndWait(
					xdgMime,
					listOf("default", "jetbrains-toolbox.desktop", "x-scheme-handler/jetbrains")
				)
			} catch (ex: Throwable) {
				Logger.error(ex, "Failed to set jetbrains:// protocol handler")
			}
		}

		/**
		 * Names are tried in order and the first one found is forked without waiting; if none is
		 * found, /usr/bin/ plus the first name is forked anyway, e.g. kcmshell5 and kcmshell4 both
		 * missing gives /usr/bin/kcmshell5. An empty list makes first() throw.
		 */
		fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
			for (executable in executables) {
				val exec = StandardPaths.findExecutable(executable)
				if (exec != null) {
					processRunner.forkProcessNoWait(exec, arguments, null, runAs = RunAsMode.RunAsUser)
					return
				}
			}

			processRunner.forkProcessNoWait(File("/usr/bin/", executables.first()), arguments, null, runAs = RunAsMode.RunAsUser)
		}

	/**
	 * Returns false without launching when the executable path has no parent directory.
	 */
	override fun runToolboxApp(): Boolean =
		executable.parent?.let { runProduct(it, true) } ?: false

	/**
	 * Any installTarget is only logged; the destination is always the bin directory plus the
	 * application file's name.
	 */
	override fun install(installTarget: Path?) {
		val binDir = getBinDir()
		fileSystem.createDirectories(binDir)

		val destinationPath = binDir / StandardPaths.applicationFile.name

		if (installTarget != null) {
			Logger.error("Install target '$installTarget' is ignored. Installing into default path: '$destinationPath'")
		}

		val success = safeInstall(destinationPath)
		// runProduct is called before the failure is thrown, with success telling it whether the
		// copy worked.
		runProduct(binDir, success)
		if (!success) {
			errorResult("Failed to update Toolbox App")
		}
	}

	/**
	 * Copies to a sibling "<name>.1" first, e.g. bin/jetbrains-toolbox.1, then deletes the old
	 * file and moves the copy over it. A failed copy therefore leaves the installed binary
	 * untouched. Each step rethrows with its own message through errorResult, and the outer catch
	 * turns any throw into false.
	 */
	private fun safeInstall(destinationPath: Path): Boolean {
		return try {
			Logger.info("Installing to $destinationPath")

			val temporaryDestination = (destinationPath.toString() + ".1").toPath()
			var errorMessagePrefix = "Update: unable to copy $executable to $temporaryDestination, terminating update"
			try {
				fileSystem.copyRecursively(executable, temporaryDestination)
			} catch (e: Throwable) {
				errorResult(errorMessagePrefix + ": " + e.message, e)
			}

			// The old file is removed only after the full copy exists, so the rename step below
			// has a free target.
			if (fileSystem.exists(destinationPath)) {
				errorMessagePrefix = "Update: unable to remove existing $destinationPath, terminating update"
				try {
					fileSystem.delete(destinationPath)
				} catch (e: Throwable) {
					errorResult(errorMessagePrefix + ": " + e.message, e)
				}
			}

			errorMessagePrefix = "Failed to rename file from $temporaryDestination to $destinationPath, terminating update"
			try {
				fileSystem.safeAtomicMove(temporaryDestination, destinationPath)
			} catch (e: Throwable) {
				errorResult(errorMessagePrefix + ": " + e.message, e)
			}

			// The executable bit is set after the move, so it applies to the final path and not to
			// the temporary copy.
			fileSystem.setExecutable(destinationPath, true)
			true
		} catch (t: Throwable) {
			Logger.error(t, "Failed to install application")
			false
		}
	}

	/**
	 * Removes the autostart entry, then the menu entry; the binary and icon in the data location
	 * are left in place.
	 */
	override fun uninstall() {
		val dotDesktop = StandardPaths.applicationsLocationFile / "jetbrains-toolbox.desktop"
		ensureAutorun(false)
		fileSystem.delete(dotDesktop)
	}

	override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
		// A failed update or a snapshot build skips all integration, including install.
		if (commandLine.isUpdateFailed || Build.isSNAPSHOT) return

		if (!getBinDir().contains(executable)) {
			Logger.info("Application not installed, installing now")
			install(commandLine.installTarget)
			// The throw stops the current startup once install has launched the copy from the bin
			// directory.
			throw ExitAfterStartupTaskPerformedException("Toolbox app is installed to .local")
		}

		installDesktopFile(dotDesktopAccessor, updateIconCache)

		// Debug runs still get the menu entry but never change autostart.
		if (commandLine.isDebug) return

		ensureAutorun(runOnStartup)
	}

	/**
	 * Symlinks are resolved so the contains check compares real paths. okio's canonicalize throws
	 * when the directory does not exist yet, as on a first install, and then the unresolved path
	 * is returned.
	 */
	private fun getBinDir(): Path {
		val binDir = StandardPaths.toolboxDataLocation / "bin"

		return try {
			val canonicalPath = fileSystem.canonicalize(binDir)
			Logger.info("bin directory resolved to '$canonicalPath'")
			canonicalPath
		} catch (e: Throwable) {
			Logger.info(e, "bin directory cannot be resolved: ${e.message}")
			binDir
		}
	}

	override fun ensureAutorun(enabled: Boolean) {
		if (Build.isSNAPSHOT) return

		if (enabled) {
			val autoStartDir = StandardPaths.configLocationFile / "autostart"
			if (!fileSystem.exists(autoStartDir)) {
				fileSystem.createDirectories(autoStartDir)
			}

			// Autostart gets the same entry as the menu, but with the --minimize command.
			installDesktopFileTo(dotDesktopAccessor, autoStartDir, minimized = true)
		} else {
			fileSystem.delete(StandardPaths.configLocationFile / "autostart" / "jetbrains-toolbox.desktop")
		}
	}

	override fun ensureStartMenuShortcut(enabled: Boolean) {
	}

	/**
	 * Nautilus receives the path itself, while xdg-open receives the parent folder, also used as
	 * its working directory. The method returns silently if neither tool exists or the path has no
	 * parent.
	 */
	override fun unsafeOpenPath(path: Path) {
		val nautilus = StandardPaths.findExecutable("nautilus")
		if (nautilus != null) {
			processRunner.forkProcessNoWait(nautilus, listOf(path.toString()), null, runAs = RunAsMode.RunAsUser)
			return
		}

		val xdgOpen = StandardPaths.findExecutable("xdg-open") ?: return
		val folder = path.parent ?: return

		processRunner.forkProcessNoWait(
			xdgOpen,
			listOf(folder.toString()),
			folder.toFile(),
			runAs = RunAsMode.RunAsUser
		)
	}

	private fun tryRunSystemExecutableFromFSRoot(executable: String, vararg args: String) =
		tryRunSystemExecutable(executable, arrayOf(*args), workingDir = "/".toPath())

	/**
	 * Tries xdg-open, then gnome-open only on GNOME desktops, then the superclass lookup of a
	 * browser executable.
	 */
	override suspend fun unsafeOpenUrl(url: String) {
		if (tryRunSystemExecutableFromFSRoot("xdg-open", url)) {
			return
		}

		if (shellEnvironment["XDG_CURRENT_DESKTOP"].orEmpty().contains("GNOME", ignoreCase = true)) {
			if (tryRunSystemExecutableFromFSRoot("gnome-open", url)) {
				return
			}
		}

		Logger.info("Failed to use desktop services to open $url, trying to find browser executable")
		super.unsafeOpenUrl(url)
	}

	/**
	 * The file checks block, hence the main-thread assertion; "Nautilus" is returned only for an
	 * existing regular file.
	 */
	override val fileManagerName: String get() {
		assertNotMainThread("java.io.File.exists()|.isFile")
		return when (StandardPaths.findExecutable("nautilus")?.let { it.isFile && it.exists() }) {
			true -> "Nautilus"
			else -> "File Manager"
		}
	}

	override fun openSystemProxySettings() {
		// Runs in a coroutine so the executable lookups and forking stay off the caller.
		launch {
			val desktop = shellEnvironment.get("XDG_CURRENT_DESKTOP").orEmpty()
			// Unity matches by prefix and GNOME by case-insensitive substring, e.g.
			// "ubuntu:GNOME"; Cinnamon, KDE and MATE need exact values.
			when {
				desktop.startsWith("Unity") -> {
					runSystemExecutable(listOf("unity-control-center"), listOf("network"))
				}

				desktop.contains("GNOME", ignoreCase = true) -> {
					runSystemExecutable(listOf("gnome-control-center", "gnome-network-properties"), listOf("network"))
				}

				desktop == "X-Cinnamon" -> {
					runSystemExecutable(listOf("cinnamon-settings"), listOf("network"))
				}

				desktop == "KDE" -> {
					runSystemExecutable(listOf("kcmshell5", "kcmshell4"), listOf("proxy"))
				}

				desktop == "MATE" -> {
					runSystemExecutable(listOf("mate-network-properties"))
				}

				else -> Logger.warn("Unknown desktop environment $desktop")
			}
		}
	}

	/**
	 * For SHELL=/bin/bash with both .bash_profile and .bash_login present, the result is .profile
	 * and .bash_profile only. .profile is listed whether or not it exists.
	 */
	override fun profileFiles(): List<Path> {
		val shell = shellEnvironment.get("SHELL")
		if (shell != null && shell.endsWith("bash")) {
			// Bash doesn't read .profile if .bash_profile or .bash_login exists
			return listOfNotNull(StandardPaths.home / ".profile",
				StandardPaths.home.resolve(".bash_profile").ifExists() ?: StandardPaths.home
					.resolve(".bash_login").ifExists()
			)
		} else if (shell != null && shell.endsWith("zsh")) {
			// ZSH doesn't read .profile
			return listOfNotNull(
				StandardPaths.home / ".profile",
				StandardPaths.home.resolve(".zprofile").ifExists()
			)
		}

		Logger.debug("Can't find profile, unknown shell $shell")

		return listOf(StandardPaths.home.resolve(".profile"))
	}

	/**
	 * The icon is rewritten from the bundled resource on every call, and write permission is
	 * forced first so the sink can truncate it. Icon failures are only logged, so the menu entry
	 * is still installed and the icon cache refreshed afterward.
	 */
	private fun installDesktopFile(dotDesktopAccessor: DotDesktopAccessor, updateIconCache: () -> Unit) {
		// ensure we have the current icon on the disk
		val linuxToolboxIcon = StandardPaths.getLinuxToolboxIcon()

		try {
			if (fileSystem.exists(linuxToolboxIcon) && !fileSystem.isWritable(linuxToolboxIcon)) {
				fileSystem.setWritable(linuxToolboxIcon, true, true)
			}

			val javaClass = fileSystem::class.java

			// A missing resource makes !! throw, which lands in the catch below like any other
			// icon failure.
			javaClass.getResourceAsStream("/toolbox.svg")!!.use { resourceInputStream ->
				fileSystem.sink(linuxToolboxIcon, false).buffer().use { sink ->
					sink.outputStream().use { outputStream ->
						resourceInputStream.transferTo(outputStream)
					}
				}
			}

			fileSystem.setReadable(linuxToolboxIcon, true, false)
			fileSystem.setWritable(linuxToolboxIcon, true, true)
			fileSystem.setExecutable(linuxToolboxIcon, false, false)
		} catch (t: Throwable) {
			Logger.error(t, "Failed to install icon for desktop file")
		}

		val applicationDir = StandardPaths.applicationsLocationFile
		if (!fileSystem.exists(applicationDir)) {
			fileSystem.createDirectories(applicationDir)
		}

		installDesktopFileTo(dotDesktopAccessor, applicationDir, minimized = false)
		updateIconCache()
	}
}
