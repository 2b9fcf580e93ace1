package com.jetbrains.toolbox.platform

/** The processor architecture under the package name older callers import; the enum is com.jetbrains.app.os's. */
typealias CpuArch = com.jetbrains.app.os.CpuArch

/** The machine this process runs on, as older callers ask about it; the answers are com.jetbrains.app.os's. */
object Platform {
  val cpuArch: CpuArch
    get() = CpuArch.current

  fun isRunningUnderEmulator(): Boolean = CpuArch.isUnderEmulation
}
