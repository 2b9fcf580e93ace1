/*
 * Implements WindowsAssociations on the per-user (HKCU) registry and the shell. An app is
 * registered under two parallel keys, SOFTWARE\Classes\<progId> and
 * SOFTWARE\Classes\Applications\<progId>. Each key gets the same open command and FriendlyAppName
 * values. checkOpenableApp reads those same six values back and reports FULL only when all of them
 * match, and deregistration deletes both trees. An extension links to the app through a value
 * named after the prog id under .<ext>\OpenWithProgids. The command string is built the same way
 * for writing and for checking, so the two must change together.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.Win32Shell32
import com.sun.jna.Pointer
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.FileNotFoundException

class WindowsAssociationsImpl(
    private val win32Registry: Win32Registry,
    private val win32Shell32: Win32Shell32,
    private val fileSystem: FileSystem
) : WindowsAssociations {
    /**
     * Lets the two key-presence tests in checkOpenableApp be summed into a count of 0, 1 or 2.
     */
    private fun Boolean.toInt() = if(this) 1 else 0

    /**
     * Used when args is null. %1 is the shell's placeholder for the path of the file being opened.
     */
    private val defaultArgs = listOf("%1")

    override fun registerOpenableApp(
        progId: String,
        exePath: Path,
        args: List<String>?,
        friendlyAppName: String
    ) {
        // Canonicalizing makes the path absolute and also fails when the file is missing. In that
        // case the method logs and writes nothing at all.
        val exeAbsolutePath = try {
            fileSystem.canonicalize(exePath)
        }
        catch (e: FileNotFoundException) {
            Logger.warn("Cannot register app $exePath because it doesn't exist")
            return
        }
        // For exe C:\t\x.exe and null args this yields "C:\t\x.exe" "%1". checkOpenableApp
        // rebuilds exactly this string to compare against.
        val command = """"$exeAbsolutePath" ${createArgsString(args)}"""

        // The empty value name writes the key's default value, which is where the open command is
        // stored.
        win32Registry.writeValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\$progId\shell\open\command""",
            "",
            command
        )
        win32Registry.writeValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\Applications\$progId\shell\open\command""",
            "",
            command
        )
        // FriendlyAppName goes on both the prog id key and its shell\open subkey, and the same
        // pair is repeated under Applications below. checkOpenableApp expects all four.
        win32Registry.writeValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\$progId""",
            "FriendlyAppName",
            friendlyAppName
        )
        win32Registry.writeValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\$progId\shell\open""",
            "FriendlyAppName",
            friendlyAppName
        )
        // Also add FriendlyAppName under HKCU:"SOFTWARE\Classes\Applications\"
        win32Registry.writeValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\Applications\$progId""",
            "FriendlyAppName",
            friendlyAppName
        )
        win32Registry.writeValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\Applications\$progId\shell\open""",
            "FriendlyAppName",
            friendlyAppName
        )
    }

    override fun checkOpenableApp(
        progId: String,
        exePath: Path,
        args: List<String>?,
        friendlyAppName: String
    ): OpenableAppRegistration {
        // Counts how many of the two roots list the prog id as a direct subkey. Zero gives
        // NOT_REGISTERED_AT_ALL, one gives PARTIAL, and only with both present are the values
        // compared.
        val existingProgIdEntriesCount =
            (win32Registry.listKeys(Win32Registry.Hive.HKCU, """SOFTWARE\Classes""").contains(progId)).toInt() +
            (win32Registry.listKeys(Win32Registry.Hive.HKCU, """SOFTWARE\Classes\Applications""").contains(progId)).toInt()
        when (existingProgIdEntriesCount) {
            0 -> return OpenableAppRegistration.NOT_REGISTERED_AT_ALL
            1 -> return OpenableAppRegistration.PARTIAL
        }

        val exeAbsolutePath = try {
            fileSystem.canonicalize(exePath)
        } catch (e: FileNotFoundException) {
            // if the exe is missing, the app is not properly registered no matter what
            return OpenableAppRegistration.NOT_REGISTERED_AT_ALL
        }
        val command = """"$exeAbsolutePath" ${createArgsString(args)}"""

        // Each value is compared with what registerOpenableApp would write, and the first one that
        // differs returns PARTIAL. The order of the checks only decides how many reads are made.
        if (win32Registry.readValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\$progId\shell\open\command""",
                ""
            ) != command
        ) {
            return OpenableAppRegistration.PARTIAL
        }
        if (win32Registry.readValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\Applications\$progId\shell\open\command""",
                ""
            ) != command
        ) {
            return OpenableAppRegistration.PARTIAL
        }

        if (win32Registry.readValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\$progId""",
                "FriendlyAppName"
            ) != friendlyAppName
        ) {
            return OpenableAppRegistration.PARTIAL
        }
        if (win32Registry.readValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\$progId\shell\open""",
                "FriendlyAppName"
            ) != friendlyAppName
        ) {
            return OpenableAppRegistration.PARTIAL
        }
        // Also check FriendlyAppName under HKCU:"SOFTWARE\Classes\Applications\"
        if (win32Registry.readValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\Applications\$progId""",
                "FriendlyAppName"
            ) != friendlyAppName
        ) {
            return OpenableAppRegistration.PARTIAL
        }
        if (win32Registry.readValue(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Classes\Applications\$progId\shell\open""",
                "FriendlyAppName"
            ) != friendlyAppName
        ) {
            return OpenableAppRegistration.PARTIAL
        }
        // FULL requires both keys plus both commands and all four FriendlyAppName values to match
        // exactly.
        return OpenableAppRegistration.FULL
    }

    /**
     * The recursive deletes remove the commands and names together. The OpenWithProgids entries
     * under the extension keys sit elsewhere and need removeAppFromExtensionHandlers.
     */
    override fun deregisterOpenableApp(progId: String) {
        win32Registry.deleteKeyRecursively(Win32Registry.Hive.HKCU, """SOFTWARE\Classes\Applications\$progId""")
        win32Registry.deleteKeyRecursively(Win32Registry.Hive.HKCU, """SOFTWARE\Classes\$progId""")
    }

    override fun addAppToExtensionHandlers(progId: String, extensionWithoutDot: String) {
        // The prog id is the value name and the data is left empty. The name's presence is what
        // links the extension to the app.
        win32Registry.writeValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\.${extensionWithoutDot}\OpenWithProgids""",
            progId,
            ""
        )
    }

    override fun checkExtensionHandler(progId: String, extensionWithoutDot: String): Boolean {
        // Only the value's existence is tested, not its data, which matches what
        // addAppToExtensionHandlers writes.
        return win32Registry.readValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\.${extensionWithoutDot}\OpenWithProgids""",
            progId,
        ) != null
    }

    override fun removeAppFromExtensionHandlers(progId: String, extensionWithoutDot: String) {
        // Removes the value named after this prog id, undoing addAppToExtensionHandlers for one
        // extension.
        win32Registry.deleteValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Classes\.${extensionWithoutDot}\OpenWithProgids""",
            progId,
        )
    }

    /**
     * Tells the shell that file associations changed so it can refresh its view of handlers. Both
     * item pointers are null because this event carries no items.
     */
    override fun notifyShellAboutChangedAssociations() {
        @Suppress("LocalVariableName")
        val SHCNE_ASSOCCHANGED = 0x08000000
        @Suppress("LocalVariableName")
        val SHCNF_IDLIST = 0

        val nullPtr = Pointer.createConstant(0)
        win32Shell32.SHChangeNotify(SHCNE_ASSOCCHANGED, SHCNF_IDLIST, nullPtr, nullPtr)
    }

    /**
     * Wraps each argument in double quotes and joins them with spaces, so ["-a", "%1"] becomes
     * "-a" "%1". An empty list yields an empty string, which leaves a trailing space after the exe
     * in the command.
     */
    internal fun createArgsString(args: List<String>?): String {
        val combinedArgs = args ?: defaultArgs
        return combinedArgs.joinToString(" ") { "\"$it\"" }
    }
}
