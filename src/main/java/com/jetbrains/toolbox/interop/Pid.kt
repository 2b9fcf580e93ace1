package com.jetbrains.toolbox.interop

/** The process id under the name older callers import. */
typealias Pid = com.jetbrains.toolbox.platform.os.process.model.Pid
