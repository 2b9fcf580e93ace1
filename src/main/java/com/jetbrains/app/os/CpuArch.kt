/*
 * Maps the JVM's os.arch property to one of two architectures and caches it on first use. Any name
 * other than aarch64 or arm64, such as amd64 or x86, becomes X86_64.
 */
package com.jetbrains.app.os

import com.jetbrains.app.os.internal.EmulationInfoProvider

enum class CpuArch(
    val archName: String,
) {
    ARM64("arm64"),
    X86_64("x64");

    val isArm64: Boolean get() = this == ARM64
    val isX86_64: Boolean get() = this == X86_64

    companion object {
        val current: CpuArch by lazy {
            fromString(System.getProperty("os.arch"))
        }

        /**
         * Reads an os.arch value: the ARM 64-bit names, else x86-64.
         */
        private fun fromString(osArch: String): CpuArch = when (osArch.lowercase()) {
            "aarch64", "arm64" -> ARM64
            else -> X86_64
        }

        /**
         * Computed once. On Windows the probe reads CpuArch.current in turn.
         */
        val isUnderEmulation: Boolean by lazy {
            EmulationInfoProvider.isRunningUnderEmulator()
        }

        val isArm64: Boolean get() = current.isArm64
        val isX86_64: Boolean get() = current.isX86_64
    }
}
