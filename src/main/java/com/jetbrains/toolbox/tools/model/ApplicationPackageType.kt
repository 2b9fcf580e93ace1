/*
 * Lists the package formats as a serializable enum, giving each format the lowercase name it is
 * read and written under. toFeedType maps each constant one-to-one onto the same-named constant of
 * the feed package's enum.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * These are the types of packages we serve
 */
@Serializable
@Suppress("SpellCheckingInspection")
internal enum class ApplicationPackageType {
    @SerialName("dmg")
    Dmg,

    @SerialName("run")
    Run,

    @SerialName("copy")
    Copy,

    @SerialName("zip")
    Zip,

    @SerialName("tar.gz")
    TarGz,

    @SerialName("nsis")
    Nsis,

    @SerialName("toolbox_wpf")
    ToolboxWpf,

    @SerialName("electron_builder_nsis")
    ElectronBuilderNsis,

    @SerialName("app_image")
    AppImage,

    @SerialName("inno_setup")
    InnoSetup,

    /**
     * Without a SerialName, this constant is read and written under its own name, Unknown.
     */
    Unknown;

    /**
     * The when has no else branch, so a new constant fails compilation until it gets a branch here
     * and in toToolsType. This keeps both directions in step.
     */
    fun toFeedType(): com.jetbrains.toolbox.feed.ApplicationPackageType = when(this) {
        Dmg -> com.jetbrains.toolbox.feed.ApplicationPackageType.Dmg
        Run -> com.jetbrains.toolbox.feed.ApplicationPackageType.Run
        Copy -> com.jetbrains.toolbox.feed.ApplicationPackageType.Copy
        Zip -> com.jetbrains.toolbox.feed.ApplicationPackageType.Zip
        TarGz -> com.jetbrains.toolbox.feed.ApplicationPackageType.TarGz
        Nsis -> com.jetbrains.toolbox.feed.ApplicationPackageType.Nsis
        ToolboxWpf -> com.jetbrains.toolbox.feed.ApplicationPackageType.ToolboxWpf
        ElectronBuilderNsis -> com.jetbrains.toolbox.feed.ApplicationPackageType.ElectronBuilderNsis
        AppImage -> com.jetbrains.toolbox.feed.ApplicationPackageType.AppImage
        InnoSetup -> com.jetbrains.toolbox.feed.ApplicationPackageType.InnoSetup
        Unknown -> com.jetbrains.toolbox.feed.ApplicationPackageType.Unknown
    }

    /**
     * This named companion is empty, but extension functions can still be declared on
     * ApplicationPackageType.Factory.
     */
    companion object Factory
}
