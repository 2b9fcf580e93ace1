/*
 * A build number counts as stable when its value has no '-' or '+'.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.platform.build.number.BuildNumber

fun BuildNumber.isStable() = '-' !in this.value && '+' !in this.value
