/*
 * Compares a host's reported system info against minimum requirements and turns any shortfall into
 * localized text. checkCoreInfo and checkStorageInfo each return a short label or null.
 * checkAgainst merges the CPU, memory and disk checks into one LowResourceWarning whose title and
 * detail lines depend on how many checks fail. An unknown total memory counts as enough, and disk
 * space is judged only when no tools are installed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.plus
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trn

/**
 * Inserts a space before every dot, so "1.2.3" becomes "1 .2 .3".
 */
internal fun String.accessibleVersion() = replace(".", " .")

internal fun EnvironmentDto.SystemInfoDto.checkCoreInfo(requirements: SystemRequirements): LocalizableString? {
    val hasEnoughCpuCount = cpuCores >= requirements.cpuCores
    // A null memory reading passes this check, so missing data never yields a RAM label here.
    val hasEnoughTotalMemory = totalMemoryBytes?.let { it >= requirements.totalMemoryBytes } ?: true

    return when {
        // The combined case must come first, or the single-resource branches below would match and
        // hide the other shortfall.
        !hasEnoughCpuCount && !hasEnoughTotalMemory -> trl("Not enough CPUs and RAM")
        !hasEnoughCpuCount -> trl("Not enough CPUs")
        !hasEnoughTotalMemory -> trl("Not enough RAM")
        else -> null
    }
}

internal fun EnvironmentDto.SystemInfoDto.checkStorageInfo(
    hasInstalledTools: Boolean,
    requirements: SystemRequirements
): LocalizableString? {
    val hasEnoughFreeDiskSpace = freeDiskSpaceBytes >= requirements.freeDiskSpaceBytes
    // With tools already installed this returns null whatever the free space is.
    return if (!hasInstalledTools && !hasEnoughFreeDiskSpace)
        trl("Not enough disk space")
    else null
}

internal fun EnvironmentDto.SystemInfoDto.checkAgainst(
    hasInstalledTools: Boolean,
    requirements: SystemRequirements
): LowResourceWarning? {
    val hasEnoughCpuCount = cpuCores >= requirements.cpuCores
    val hasEnoughTotalMemory = totalMemoryBytes?.let { it >= requirements.totalMemoryBytes } ?: true
    // Having installed tools counts as passing the disk check, the same rule checkStorageInfo
    // applies.
    val hasEnoughFreeDiskSpace = hasInstalledTools || freeDiskSpaceBytes >= requirements.freeDiskSpaceBytes

    // Counts the failed checks. For example, 2 cores against 4 required plus too little RAM gives
    // 2, which selects the combined warning.
    val failures = listOf(hasEnoughCpuCount, hasEnoughTotalMemory, hasEnoughFreeDiskSpace).count { !it }

    return when {
        // With two or more failures, the detail lines list all three minimum requirements rather
        // than the host's actual values.
        failures > 1 -> {
            LowResourceWarning(
                trl("Low resources on host"),
                listOf(
                    trl("Minimum requirements:"),
                    trl("• {{req}} vCPUs", "req" to requirements.cpuCores.toString()),
                    trl("• {{req}} RAM", "req" to requirements.totalMemoryBytes.humanFileSize()),
                    trl("• around {{req}} free disk space", "req" to requirements.freeDiskSpaceBytes.humanFileSize())
                )
            )
        }
        // The branches from here on are reached with exactly one failure, so at most one of them
        // matches. The CPU text joins two plural-aware pieces with +, one for the required count
        // and one for the available count.
        !hasEnoughCpuCount -> {
            LowResourceWarning(
                trl("Not enough CPUs"),
                listOf(
                    trn(
                        "At least {{count}} vCPU is required. ",
                        "At least {{count}} vCPUs are required. ",
                        requirements.cpuCores.toInt(),
                        "count" to requirements.cpuCores.toString()
                    ) +
                    trn(
                        "Only {{count}} is available on the host.",
                        "Only {{count}} are available on the host.",
                        cpuCores,
                        "count" to cpuCores.toString()
                    )
                )
            )
        }
        // A null memory value passes the check, so this branch only runs with a real reading. The
        // 0L fallback just satisfies the type, and the host value is shown with two decimal
        // places.
        !hasEnoughTotalMemory -> {
            LowResourceWarning(
                trl("Not enough RAM"),
                listOf(
                    trl(
                        "At least {{req}} RAM is required, but only {{provided}} is available on the host.",
                        "req" to requirements.totalMemoryBytes.humanFileSize(),
                        "provided" to (totalMemoryBytes ?: 0L).humanFileSize(decimalPlaces = 2)
                    )
                )
            )
        }
        // Reached only when no tools are installed, since installed tools make
        // hasEnoughFreeDiskSpace true.
        !hasEnoughFreeDiskSpace -> {
            LowResourceWarning(
                trl("Not enough disk space"),
                listOf(
                    trl(
                        "At least {{req}} free disk space is required, but only {{provided}} is available on the host.",
                        "req" to requirements.freeDiskSpaceBytes.humanFileSize(),
                        "provided" to freeDiskSpaceBytes.humanFileSize(decimalPlaces = 2)
                    )
                )
            )
        }
        else -> null
    }
}
