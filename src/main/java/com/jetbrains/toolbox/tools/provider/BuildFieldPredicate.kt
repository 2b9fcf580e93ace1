/*
 * Sealed sub-type of BuildPredicate; direct implementations must share its module and package.
 */
package com.jetbrains.toolbox.tools.provider

sealed interface BuildFieldPredicate : BuildPredicate {
}
