package com.jetbrains.toolbox

import c.a.BP
import c.a.CF
import c.a.Cv

public object CoroutineLauncher {
  fun launch(block: suspend () -> Unit) {
    // start argument left at its default
    BP.a(CF.a, Cv.a()) { block() }
  }
}
