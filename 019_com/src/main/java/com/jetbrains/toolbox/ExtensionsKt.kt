/*
 * Formats version strings for screen readers and compares a host's reported CPU cores, memory and
 * free disk space against SystemRequirements. checkCoreInfo and checkStorageInfo return a short
 * localized reason, or null when resources suffice. checkAgainst combines all three checks into
 * one LowResourceWarning with a title and footer lines. A null memory size passes both memory
 * checks, and the disk check is skipped once tools are installed.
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

/** e.g. "1.5.85924" ==> "1 .5 .85924" */
fun String.accessibleVersion() = this.replace(".", " .")

/**
 * Checks if the connected environment has enough CPU and memory capacity.
 * An unknown memory size counts as enough.
 */
fun EnvironmentDto.SystemInfoDto.checkCoreInfo(requirements: SystemRequirements): LocalizableString? {
    val enoughCpuCapacity = cpuCores >= requirements.cpuCores
    val enoughMemoryCapacity = this.totalMemoryBytes?.let {
        it >= requirements.totalMemoryBytes
    } ?: true
    // The combined case must come first, because each single case would also match it; for example
    // 2 cores against 4 required plus 4 GB against 8 GB yields "Not enough CPUs and RAM".
    return when {
        !enoughCpuCapacity && !enoughMemoryCapacity -> trl("Not enough CPUs and RAM")
        !enoughCpuCapacity -> trl("Not enough CPUs")
        !enoughMemoryCapacity -> trl("Not enough RAM")
        else -> null
    }
}

/**
 * Checks if the connected environment has enough free disk space capacity.
 *
 * Returns no warning if tools are already installed.
 */
fun EnvironmentDto.SystemInfoDto.checkStorageInfo(hasInstalledTools: Boolean, requirements: SystemRequirements): LocalizableString? {
    val enoughDiskSpaceCapacity = freeDiskSpaceBytes >= requirements.freeDiskSpaceBytes
    return when {
        hasInstalledTools -> null
        !enoughDiskSpaceCapacity -> trl("Not enough disk space")
        else -> null
    }
}

/**
 * Uses the same CPU and memory rules as checkCoreInfo and the disk rule of checkStorageInfo, and
 * returns null when all three pass.
 */
fun EnvironmentDto.SystemInfoDto.checkAgainst(hasInstalledTools: Boolean, requirements: SystemRequirements): LowResourceWarning? {
    val enoughCpuCapacity = cpuCores >= requirements.cpuCores
    val enoughMemoryCapacity = this.totalMemoryBytes?.let {
        it >= requirements.totalMemoryBytes
    } ?: true
    // Installed tools make the disk check pass outright, whatever the free space.
    val enoughDiskSpaceCapacity = hasInstalledTools || freeDiskSpaceBytes >= requirements.freeDiskSpaceBytes
    // Counts failing resources; for example low CPU and low disk give 2, which selects the general
    // warning below.
    val notEnoughCount =
        listOf(!enoughCpuCapacity, !enoughMemoryCapacity, !enoughDiskSpaceCapacity).count { it }

    return when {
        // With two or more shortages the footer lists every minimum requirement rather than the
        // host's actual values.
        notEnoughCount > 1 -> LowResourceWarning(
            title = trl("Low resources on host"),
            footerCommentText = listOf(
                trl("Minimum requirements:"),
                trl("• {{req}} vCPUs", "req" to requirements.cpuCores.toString()),
                trl("• {{req}} RAM", "req" to requirements.totalMemoryBytes.humanFileSize()),
                trl("• around {{req}} free disk space", "req" to requirements.freeDiskSpaceBytes.humanFileSize()),
            )
        )

        // Reached with exactly one shortage; trn picks singular or plural from the required count,
        // then from the host's core count, and the two sentences are joined with plus.
        !enoughCpuCapacity -> LowResourceWarning(
            title = trl("Not enough CPUs"),
            footerCommentText = listOf(trn("At least {{count}} vCPU is required. ",
                "At least {{count}} vCPUs are required. ",
                requirements.cpuCores.toInt(),
                "count" to requirements.cpuCores.toString()) +
                    trn("Only {{count}} is available on the host.",
                        "Only {{count}} are available on the host.",
                        cpuCores,
                        "count" to cpuCores.toString()
                    )
            ))

        // totalMemoryBytes is non-null here because a null size counts as enough, so the 0
        // fallback only satisfies the type; the host value passes 2 to humanFileSize while the
        // requirement uses its default.
        !enoughMemoryCapacity -> LowResourceWarning(
            title = trl("Not enough RAM"),
            footerCommentText = listOf(trl("At least {{req}} RAM is required, but only {{provided}} is available on the host.",
                "req" to requirements.totalMemoryBytes.humanFileSize(),
                "provided" to (totalMemoryBytes ?: 0L).humanFileSize(2)
            )
        ))

        // Reached only when no tools are installed and free disk space is below the requirement.
        !enoughDiskSpaceCapacity -> LowResourceWarning(
            title = trl("Not enough disk space"),
            footerCommentText = listOf(trl("At least {{req}} free disk space is required, but only {{provided}} is available on the host.",
                "req" to requirements.freeDiskSpaceBytes.humanFileSize(),
                "provided" to freeDiskSpaceBytes.humanFileSize(2)
            )
        ))

        else -> null
    }
}
