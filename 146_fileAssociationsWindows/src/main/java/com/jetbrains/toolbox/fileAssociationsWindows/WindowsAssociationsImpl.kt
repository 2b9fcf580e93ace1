/*
 * Writes, verifies and removes the per-user Windows registry entries that let an executable open
 * files, and tells the shell when associations change. registerOpenableApp canonicalizes the
 * executable path, builds a quoted command line and writes it with a display name under both
 * HKCU\SOFTWARE\Classes\<progId> and HKCU\SOFTWARE\Classes\Applications\<progId>. checkOpenableApp
 * reads those same six values back and compares them with what registration would write now, and
 * deregisterOpenableApp deletes both keys. The extension methods add, test or remove the ProgId as
 * a value name under the extension's OpenWithProgids key. createArgsString is shared by register
 * and check, so both build the same command from the same inputs.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.Win32Shell32
import com.sun.jna.Pointer
import java.io.FileNotFoundException
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Keeps no state beyond defaultArgs, so calls may come in any order, but checkOpenableApp reports
 * FULL only once registerOpenableApp has written all six values with the current path, args and
 * name.
 */
internal class WindowsAssociationsImpl(
    private val win32Registry: Win32Registry,
    private val win32Shell32: Win32Shell32,
    private val fileSystem: FileSystem,
) : WindowsAssociations {
    /**
     * Used when args is null, so the command passes the opened file's path as a single quoted %1
     * argument.
     */
    private val defaultArgs = listOf("%1")

    override fun registerOpenableApp(
        progId: ProgId,
        exePath: Path,
        args: List<String>?,
        friendlyAppName: String
    ) {
        // canonicalize throws FileNotFoundException for a missing executable; registration then
        // writes nothing and only logs a warning.
        val exeAbsolutePath = try {
            fileSystem.canonicalize(exePath)
        } catch (e: FileNotFoundException) {
            Logger.warn("Cannot register app $exePath because it doesn't exist")
            return
        }

        // Example: exePath C:\Tools\app.exe with null args gives "C:\Tools\app.exe" "%1", with
        // each part quoted so paths containing spaces stay one argument.
        val command = "\"$exeAbsolutePath\" ${createArgsString(args)}"

        // All writes go to HKCU. The command is the default (empty-name) value of
        // shell\open\command under both roots, and checkOpenableApp reads exactly these six
        // values, so any change here needs the matching read there.
        with(win32Registry) {
            writeValue(
                hive = Win32Registry.Hive.HKCU,
                subkey = "SOFTWARE\\Classes\\${progId}\\shell\\open\\command",
                name = "",
                value = command
            )
            writeValue(
                hive = Win32Registry.Hive.HKCU,
                subkey = "SOFTWARE\\Classes\\Applications\\${progId}\\shell\\open\\command",
                name = "",
                value = command
            )
            writeValue(
                hive = Win32Registry.Hive.HKCU,
                subkey = "SOFTWARE\\Classes\\${progId}",
                name = "FriendlyAppName",
                value = friendlyAppName
            )
            writeValue(
                hive = Win32Registry.Hive.HKCU,
                subkey = "SOFTWARE\\Classes\\${progId}\\shell\\open",
                name = "FriendlyAppName",
                value = friendlyAppName
            )
            writeValue(
                hive = Win32Registry.Hive.HKCU,
                subkey = "SOFTWARE\\Classes\\Applications\\${progId}",
                name = "FriendlyAppName",
                value = friendlyAppName
            )
            writeValue(
                hive = Win32Registry.Hive.HKCU,
                subkey = "SOFTWARE\\Classes\\Applications\\${progId}\\shell\\open",
                name = "FriendlyAppName",
                value = friendlyAppName
            )
        }
    }

    override fun checkOpenableApp(
        progId: ProgId,
        exePath: Path,
        args: List<String>?,
        friendlyAppName: String
    ): OpenableAppRegistration {
        // Local helper so that the presence of each root key can be summed into a count.
        fun Boolean.toInt(): Int = if (this) 1 else 0

        // Gives 0, 1 or 2, counting how many of the two root listings contain progId.
        val existingProgIdEntriesCount: Int = with(win32Registry) {
            listKeys(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes").contains(progId).toInt() +
                    listKeys(Win32Registry.Hive.HKCU, "SOFTWARE\\Classes\\Applications")
                        .contains(progId).toInt()
        }

        // With no keys the app is unregistered, and with only one root present it is PARTIAL
        // without reading any values. Only when both exist are the stored values compared.
        return when (existingProgIdEntriesCount) {
            0 -> OpenableAppRegistration.NOT_REGISTERED_AT_ALL
            1 -> OpenableAppRegistration.PARTIAL
            else -> {
                // Unlike registration, a missing executable here is reported as
                // NOT_REGISTERED_AT_ALL even though both keys exist.
                val exeAbsolutePath = try {
                    fileSystem.canonicalize(exePath)
                } catch (e: FileNotFoundException) {
                    return OpenableAppRegistration.NOT_REGISTERED_AT_ALL
                }

                // Built exactly as in registerOpenableApp. For example, if args change from null
                // to listOf("--open", "%1") or the canonical path moves, the stored command no
                // longer matches and the result is PARTIAL.
                val command = "\"$exeAbsolutePath\" ${createArgsString(args)}"

                with(win32Registry) {

                    // Checks stop at the first value that differs from the expected string. The
                    // order only affects which read decides a PARTIAL result.
                    if (readValue(
                            Win32Registry.Hive.HKCU,
                            "SOFTWARE\\Classes\\${progId}\\shell\\open\\command",
                            ""
                        ) != command
                    ) return OpenableAppRegistration.PARTIAL

                    if (readValue(
                            Win32Registry.Hive.HKCU,
                            "SOFTWARE\\Classes\\Applications\\${progId}\\shell\\open\\command",
                            ""
                        ) != command
                    ) return OpenableAppRegistration.PARTIAL

                    if (readValue(
                            Win32Registry.Hive.HKCU,
                            "SOFTWARE\\Classes\\${progId}",
                            "FriendlyAppName"
                        ) != friendlyAppName
                    ) return OpenableAppRegistration.PARTIAL

                    if (readValue(
                            Win32Registry.Hive.HKCU,
                            "SOFTWARE\\Classes\\${progId}\\shell\\open",
                            "FriendlyAppName"
                        ) != friendlyAppName
                    ) return OpenableAppRegistration.PARTIAL

                    if (readValue(
                            Win32Registry.Hive.HKCU,
                            "SOFTWARE\\Classes\\Applications\\${progId}",
                            "FriendlyAppName"
                        ) != friendlyAppName
                    ) return OpenableAppRegistration.PARTIAL

                    if (readValue(
                            Win32Registry.Hive.HKCU,
                            "SOFTWARE\\Classes\\Applications\\${progId}\\shell\\open",
                            "FriendlyAppName"
                        ) != friendlyAppName
                    ) return OpenableAppRegistration.PARTIAL
                }

                OpenableAppRegistration.FULL
            }
        }
    }

    /**
     * Removes the Applications key first, then the main ProgId key. Extension OpenWithProgids
     * values are left alone here and are removed through removeAppFromExtensionHandlers.
     */
    override fun deregisterOpenableApp(progId: ProgId) {
        with(win32Registry) {
            deleteKeyRecursively(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\Applications\\${progId}",
            )
            deleteKeyRecursively(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\${progId}",
            )
        }
    }

    /**
     * The ProgId is stored as a value name with empty data, because only the name's presence
     * matters to checkExtensionHandler.
     */
    override fun addAppToExtensionHandlers(progId: ProgId, extensionWithoutDot: String) {
        with(win32Registry) {
            writeValue(
                hive = Win32Registry.Hive.HKCU,
                subkey = "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids",
                name = progId,
                value = "",
            )
        }
    }

    /**
     * Returns true whenever readValue yields non-null for the ProgId name. The data is not
     * compared, so the empty string written by addAppToExtensionHandlers counts.
     */
    override fun checkExtensionHandler(progId: ProgId, extensionWithoutDot: String): Boolean =
        with(win32Registry) {
            readValue(
                hive = Win32Registry.Hive.HKCU,
                subkey = "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids",
                name = progId,
            )
        } != null

    override fun removeAppFromExtensionHandlers(progId: ProgId, extensionWithoutDot: String) {
        with(win32Registry) {
            deleteValue(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids",
                progId,
            )
        }
    }

    /**
     * Fires SHCNE_ASSOCCHANGED after registry edits so the shell reloads associations. Both item
     * pointers are null because this event carries no items.
     */
    override fun notifyShellAboutChangedAssociations() {
        val nullptr = Pointer.createConstant(0)
        win32Shell32.SHChangeNotify(
            wEventId = Win32ShChangeNotifyEvents.SHCNE_ASSOCCHANGED,
            uFlags = Win32ShChangeNotifyArguments.SHCNF_IDLIST,
            dwItem1 = nullptr,
            dwItem2 = nullptr,
        )
    }

    /**
     * Joins the arguments with spaces and wraps each in double quotes. A null list falls back to
     * defaultArgs, while an empty list yields an empty string, leaving a trailing space after the
     * quoted path in the command.
     */
    internal fun createArgsString(args: List<String>?): String =
        (args ?: defaultArgs).joinToString(" ") { "\"$it\"" }
}
