/*
 * Identifies a tool by product code, build number and installation path. equals and hashCode both
 * use all three fields, and two nulls in the same field count as equal.
 */
package com.jetbrains.toolbox.api.remoteDev.tools

class ToolDetails(
    val productCode: String?,
    val buildNumber: String,
    val installationPath: String?
) {
    override fun toString(): String {
        return "ToolDetails(productCode=$productCode, buildNumber=$buildNumber, installationPath=$installationPath)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so a subclass instance never equals a ToolDetails.
        if (javaClass != other?.javaClass) return false

        other as ToolDetails

        if (productCode != other.productCode) return false
        if (buildNumber != other.buildNumber) return false
        if (installationPath != other.installationPath) return false

        return true
    }

    override fun hashCode(): Int {
        // A null product code contributes 0 to the hash. The nullable path likewise contributes 0.
        var result = productCode?.hashCode() ?: 0
        result = 31 * result + buildNumber.hashCode()
        result = 31 * result + (installationPath?.hashCode() ?: 0)
        return result
    }
}
