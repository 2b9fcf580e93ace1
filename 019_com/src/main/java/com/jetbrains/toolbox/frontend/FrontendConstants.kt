package com.jetbrains.toolbox.frontend

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path

object FrontendConstants {
    private const val socketName = "jb.tbx.frontend.sock"

    /**
     * Computed on every read, so the OS and environment checks run again each time.
     */
    val socketAddress: UnixDomainSocketAddress
        get() = UnixDomainSocketAddress.of(socketPath)

    val socketPath: Path
        get() = if (Os.current == Os.Linux) socketPathLinux else socketPathGeneric

    //Used on Mac OS X and Windows
    private val socketPathGeneric: Path
        get() = Path.of(baseDirectory, socketName)

    // On Linux, prefers $XDG_RUNTIME_DIR when it is set and exists;
    // otherwise falls back to the temp directory with the user name in the socket file name
    private val socketPathLinux: Path
        get() {
            linuxXdgRuntimeDir?.let { dir ->
                return Path.of(dir, socketName)
            }
            return Path.of(baseDirectory, "toolbox-frontend-${userName}.sock")
        }

    private val userName: String
        get() {
            return System.getProperty("user.name").let {
                // A blank or "?" user.name falls back to $USER, then to "user", so the socket file
                // name always has a user part.
                if (it.isNullOrBlank() || it == "?") System.getenv("USER") ?: "user"
                else it
            }
        }
    private val baseDirectory: String
        get() = System.getProperty("java.io.tmpdir")

    private val linuxXdgRuntimeDir: String?
        get() {
            // A variable that is set but names a missing directory counts as unset.
            return System.getenv("XDG_RUNTIME_DIR").let { dir ->
                if (!dir.isNullOrBlank() && Files.exists(Path.of(dir))) dir else null
            }
        }
}
