package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.datetime.Instant

/**
 * Whether the license is valid at the given time (i.e. it's active and its validity period hasn't ended yet).
 */
fun LicenseInfo.validAt(at: Instant): Boolean = active && (validUntil >= at)

/**
 * A null sales code always gives false; otherwise the code is wrapped in ProductIdBySalesCode and
 * looked up in products.
 */
fun LicenseInfo.validForSalesCode(salesCode: String?): Boolean {
    return salesCode != null && ProductIdBySalesCode(salesCode) in products
}

fun LicenseInfo.validForSalesCode(salesCode: ProductIdBySalesCode?): Boolean {
    return salesCode != null && salesCode in this.products
}

fun LicenseInfo.validForToolId(toolId: ToolId?): Boolean {
    return toolId != null && ProductIdByTool(toolId) in this.products
}

/** The older name of [validForToolId]. */
fun LicenseInfo.validForApplicationType(toolId: ToolId?): Boolean = validForToolId(toolId)

/**
 * An installed tool is covered when the license names its tool or its sales code.
 */
fun LicenseInfo.validFor(tool: InstalledTool): Boolean =
    validForToolId(tool.toolId) || validForSalesCode(tool.salesCode)

/**
 * True if any build in the tool's sequence matches; an empty sequence gives false.
 */
fun LicenseInfo.validFor(tool: ToolWithVersions) =
    tool.asToolBuildSequence().any { validFor(it) }

/**
 * A build is covered when the license names its tool; the built feed model carries no sales code
 * per build, so that is the only match.
 */
fun LicenseInfo.validFor(build: ToolBuild): Boolean = validForToolId(build.tool.toolId)
