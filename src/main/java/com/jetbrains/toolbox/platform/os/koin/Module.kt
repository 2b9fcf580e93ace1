/*
 * Registers Koin singletons that choose the ProcessLister and PathLockInspector implementations
 * from the injected Os value, so callers depend only on the interfaces.
 */
package com.jetbrains.toolbox.platform.os.koin

import com.jetbrains.toolbox.platform.os.linux.LinuxProcessLister
import com.jetbrains.toolbox.platform.os.mac.MacProcessLister
import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.os.unix.lock.UnixPathLockInspector
import com.jetbrains.toolbox.platform.os.win.WindowsProcessLister
import com.jetbrains.toolbox.platform.os.win.lock.WindowsPathLockInspector
import org.koin.dsl.module

val platformOsModule = module {
    single<ProcessLister> {
        // This when has no else branch, so it must cover every Os case, and adding a new one fails
        // compilation until a lister is chosen for it.
        when (get<Os>()) {
            Os.Linux -> LinuxProcessLister(get())
            Os.Mac -> MacProcessLister()
            Os.Windows -> WindowsProcessLister()
        }
    }

    single<PathLockInspector> {
        when (get<Os>()) {
            // Linux and Mac share the Unix inspector.
            Os.Linux, Os.Mac -> UnixPathLockInspector(get())
            Os.Windows -> WindowsPathLockInspector(get(), get())
        }
    }
}
