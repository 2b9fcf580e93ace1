package com.jetbrains.toolbox.platform.os.systemInfo

// The operating-system description under the package name older callers import; the classes
// themselves are com.jetbrains.app.os's.
typealias Os = com.jetbrains.app.os.Os
typealias CpuArch = com.jetbrains.app.os.CpuArch
typealias AdvancedOsInfo = com.jetbrains.app.os.AdvancedOsInfo
typealias LinuxInfo = com.jetbrains.app.os.LinuxInfo
typealias LinuxDistroInfo = com.jetbrains.app.os.LinuxDistroInfo
typealias MacInfo = com.jetbrains.app.os.MacInfo
typealias WindowsInfo = com.jetbrains.app.os.WindowsInfo
