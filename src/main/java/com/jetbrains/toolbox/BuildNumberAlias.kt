package com.jetbrains.toolbox

/**
 * The build number under the name older callers import; the class is
 * com.jetbrains.toolbox.platform.build.number.BuildNumber (the root-package BuildNumber.kt copies
 * are its older versions).
 */
typealias BuildNumber = com.jetbrains.toolbox.platform.build.number.BuildNumber
