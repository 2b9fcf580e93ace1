/*
 * Converts a feed package type back to this module's internal enum by mapping each constant to its
 * same-named counterpart. With toFeedType this forms a lossless round trip, so
 * X.toFeedType().toToolsType() returns X for every constant.
 */
package com.jetbrains.toolbox.tools.model

/**
 * There is no else branch, so a new constant in the feed enum breaks compilation here instead of
 * quietly falling through to Unknown.
 */
internal fun com.jetbrains.toolbox.feed.ApplicationPackageType.toToolsType(): ApplicationPackageType = when(this) {
    com.jetbrains.toolbox.feed.ApplicationPackageType.Dmg -> ApplicationPackageType.Dmg
    com.jetbrains.toolbox.feed.ApplicationPackageType.Run -> ApplicationPackageType.Run
    com.jetbrains.toolbox.feed.ApplicationPackageType.Copy -> ApplicationPackageType.Copy
    com.jetbrains.toolbox.feed.ApplicationPackageType.Zip -> ApplicationPackageType.Zip
    com.jetbrains.toolbox.feed.ApplicationPackageType.TarGz -> ApplicationPackageType.TarGz
    com.jetbrains.toolbox.feed.ApplicationPackageType.Nsis -> ApplicationPackageType.Nsis
    com.jetbrains.toolbox.feed.ApplicationPackageType.ToolboxWpf -> ApplicationPackageType.ToolboxWpf
    com.jetbrains.toolbox.feed.ApplicationPackageType.ElectronBuilderNsis -> ApplicationPackageType.ElectronBuilderNsis
    com.jetbrains.toolbox.feed.ApplicationPackageType.AppImage -> ApplicationPackageType.AppImage
    com.jetbrains.toolbox.feed.ApplicationPackageType.InnoSetup -> ApplicationPackageType.InnoSetup
    com.jetbrains.toolbox.feed.ApplicationPackageType.Unknown -> ApplicationPackageType.Unknown
}
