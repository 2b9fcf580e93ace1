/*
 * Registers one Koin FilePermissions singleton, picked by the OS check when first resolved.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.common.io.SystemFilePermissions
import com.jetbrains.toolbox.platform.os.mac.MacFilePermissions
import org.koin.dsl.module

val filePermissionsModule = module {
    single<FilePermissions> {
        // macOS gets a new MacFilePermissions instance; other systems reuse SystemFilePermissions.
        if (Os.isMac) MacFilePermissions() else SystemFilePermissions
    }
}
