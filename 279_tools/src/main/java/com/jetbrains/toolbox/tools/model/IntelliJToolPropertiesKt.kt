/*
 * Converts the feed-side IntelliJ product code, flavors and tool properties into the tools-model
 * types of the same names. The properties converter passes the plain fields straight through and
 * sends the nested product code and flavors through the matching converters.
 * IntelliJToolProperties.Factory also gets a create builder.
 */
@file:JvmName("IntelliJToolPropertiesKt")

package com.jetbrains.toolbox.tools.model

fun com.jetbrains.toolbox.feed.IntelliJProductCode.toToolsType(): IntelliJProductCode = IntelliJProductCode(value)

/**
 * The result is a new list in the source's order, with each flavor's id rewrapped by its value
 * into a FlavorId.
 */
fun Collection<com.jetbrains.toolbox.feed.Flavor>.toToolsType(): Collection<Flavor> = map {
    Flavor(id = FlavorId(it.id.value))
}

fun com.jetbrains.toolbox.feed.IntelliJToolProperties.toToolsType(): IntelliJToolProperties = IntelliJToolProperties(
    productCode = productCode.toToolsType(),
    shellScriptName = shellScriptName,
    directoryPatterns = directoryPatterns,
    recentProjectsFilenames = recentProjectsFilenames,
    showSingleProject = showSingleProject,
    flavors = flavors.toToolsType(),
)

/**
 * Every parameter has a default, so create() with no arguments gives product code "code" and
 * leaves everything else empty, null or false.
 */
fun IntelliJToolProperties.Factory.create(
    productCode: IntelliJProductCode = IntelliJProductCode("code"),
    shellScriptName: String? = null,
    directoryPatterns: Set<String> = emptySet(),
    recentProjectsFilenames: Set<String> = emptySet(),
    showSingleProject: Boolean = false,
    flavors: Collection<Flavor> = emptyList(),
) = IntelliJToolProperties(
    productCode = productCode,
    shellScriptName = shellScriptName,
    directoryPatterns = directoryPatterns,
    recentProjectsFilenames = recentProjectsFilenames,
    showSingleProject = showSingleProject,
    flavors = flavors,
)
