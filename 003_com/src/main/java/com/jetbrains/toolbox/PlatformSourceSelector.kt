package com.jetbrains.toolbox

/**
 * Chooses a scanner by operating system, checking Windows, then Mac, then Linux, and hands it the
 * config items. Any other platform gets an empty result.
 */
open class PlatformSourceSelector(
    private val config: Config
) {
    open fun selectProviders(): List<AnalysisResult> {
        val items = config.items
        return when {
            FeatureFlags.PlatformInfo.isWindows -> VisualStudioDetector().scanItems(items)
            FeatureFlags.PlatformInfo.isMac -> RecursiveFileScanner().scanItems(items)
            FeatureFlags.PlatformInfo.isLinux -> ListedFileScanner().scanItems(items)
            else -> emptyList()
        }
    }
}
