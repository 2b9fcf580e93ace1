/*
 * Runs one install step for a project by first preparing it through ClientModule. On success it
 * sends history from project to destination, migrates each installer passed to it, applies the
 * remote config from the project's manifest and logs an outcome event. A failed prepare instead
 * logs the error, shows it to the user and logs a different event. Either way, the installer is
 * released and the progress task disposed at the end.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class InstallAction(
  private val module: ClientModule,
  val project: EnvUtils,
  private val context: ProgressTask,
  private val request: ToolboxItemState,
  val destination: EnvUtils
) : () -> Unit {
  override fun invoke() {
    this.run()
  }

  fun run() {
    try {
      try {
        ClientModule.delegatePrepare(module, project, context)
        Logger.info("${lookupStrings[2]}$project${lookupStrings[6]}")
      } catch (throwable: Throwable) {
        Logger.error("${lookupStrings[4]}$project${lookupStrings[0]}${throwable.message}")
        ClientModule.errorReporterOf(module).showError("${lookupStrings[5]}${throwable.message}")
        ClientModule.eventLoggerOf(module).logEvent(
          request.ownerId,
          project.version,
          destination.version,
          lookupStrings[3]
        )
        return
      }
      ClientModule.historyStoreOf(module).sendTo(project, destination)
      // StatusCallback calls onMigrate(destination, project) on each installer it is handed.
      ClientModule.delegateForEach(module, StatusCallback(this))
      ClientModule.delegateRemoteConfig(module, request, project.manifest)
      ClientModule.eventLoggerOf(module).logEvent(
        request.ownerId,
        project.version,
        destination.version,
        lookupStrings[1]
      )
    } finally {
      // This runs after success, after a failed prepare, or after any exception from the later
      // steps, so release and dispose happen on every path out of run.
      ClientModule.installerOf(module).release()
      context.dispose()
    }
  }

  private companion object {
    private val lookupStrings: Array<String> = buildLookupStrings()

    // Decodes the string table, which is stored in two encoded segments.
    private fun buildLookupStrings(): Array<String> {
      val strings = Array(7) { "" }
      var index = 0
      var text = ""
      var length = text.length
      var chunk = 34
      var pos = -1
      // This uses the same length-prefixed, two-segment scheme as BranchWriter's table: key 64 for
      // the first segment and key 6 for the second, with both starting from a chunk length of 34.
      outer@ while (true) {
        var key = 64
        pos++
        var piece = text.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = decode(key, prepare(piece))
          if (stage == 0) {
            strings[index++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = text[pos].code
            } else {
              break@outer
            }
          } else {
            strings[index++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = text[pos].code
              continue@outer
            }
            text = ""
            length = text.length
            chunk = 34
            pos = -1
          }
          key = 6
          pos++
          piece = text.substring(pos, pos + chunk)
          stage = 0
        }
      }
      return strings
    }

    private fun prepare(text: String): CharArray {
      val cs = text.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 126).toChar()
      }
      return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
      for (m in cs.indices) {
        val mask = when (m % 7) {
          0 -> 43
          1 -> 98
          2 -> 107
          3 -> 80
          4 -> 104
          5 -> 54
          else -> 126
        }
        // With key 64, position 0 uses 64 xor 43 = 107.
        cs[m] = (cs[m].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
