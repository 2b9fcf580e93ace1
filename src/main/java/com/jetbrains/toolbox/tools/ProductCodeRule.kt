/*
 * Tool search rule that matches a build by exact product code, or by its tool ID with hyphens
 * removed.
 */
package com.jetbrains.toolbox.tools

//Exact match
data class ProductCodeRule(val pattern: PatternString): ToolSearchRule {
    override fun match(descriptor: UniversalIntellijToolBuildDescriptor): Boolean {
        // For example, tool ID ab-c matches pattern abc.
        return descriptor.productCode == pattern || descriptor.toolId.value.replace("-", "") == pattern
    }
    override fun toPrettyString() = generatePrettyString(pattern)
    companion object {
        fun generatePrettyString(productCode: PatternString) = "Product code should match '$productCode'"
    }
}
