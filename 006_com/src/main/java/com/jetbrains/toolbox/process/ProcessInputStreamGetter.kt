package com.jetbrains.toolbox.process

import java.io.InputStream

/** Returns the process's standard output stream. */
internal val ProcessInputStreamGetter: (Process) -> InputStream = { process ->
    process.inputStream
  }
