/*
 * Hands the suspending block to BP.a, together with CF.a and Cv.a().
 */
package com.jetbrains.toolbox

import c.a.BP
import c.a.CF
import c.a.Cv

object BackgroundLauncher {
    fun launch(block: suspend () -> Unit) {
        BP.a(CF.a, Cv.a()) { block() }
    }
}
