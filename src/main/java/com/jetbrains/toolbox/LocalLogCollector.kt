package com.jetbrains.toolbox

import okio.Path

/** Packs the application's own log files into one archive for a report. */
interface LocalLogCollector {
  /** The path of the archive, or null when the logs could not be collected. */
  fun collectLocalLogs(): Path?
}
