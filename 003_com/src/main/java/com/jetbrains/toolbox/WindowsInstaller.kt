/*
 * Installs on Windows by building a staged copy of the application directory next to the target,
 * moving the current target aside and swapping the copy in. Startup shortcut, file association and
 * app-path registration go through WindowsSystemHelper, and helper executables are launched
 * through ShellExecutor. installFrom drives replaceInstall and then always calls copyFileAsUser
 * with the outcome. Names, messages and arguments come from the strings13 table, which the
 * companion builds once.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sU
import org.tinylog.a.W7

class WindowsInstaller(args: CommandLineArgs, installItem: File) :
  AbstractPackageHandler(args, installItem) {

  /**
   * The directory is resolved again on every access, so it follows the current
   * AppDirectories.logsDir.
   */
  private val installDir: File
    get() = FileUtils.resolve(AppDirectories.logsDir, strings13[35])

  /**
   * A failure in replaceInstall is logged and recorded instead of thrown, so copyFileAsUser runs
   * either way; the error is raised only after that call.
   */
  public override fun installFrom(packagePath: String) {
    var isSuccessful: Boolean
    try {
      replaceInstall(installDir)
      isSuccessful = true
    } catch (e: Throwable) {
      W7.i.d(e, strings13[3] + e.message)
      isSuccessful = false
    }

    copyFileAsUser(installDir, isSuccessful)
    if (!isSuccessful) {
      ErrorReporter.throwWrapped(strings13[29])
    }
  }

  public override fun discard() {
    WindowsSystemHelper.removeStartupShortcut()
    applyPermissions(false)
  }

  /**
   * This returns at once when state.nuke() is true; otherwise the shortcut and file association
   * are set up before applyPermissions receives the same flag.
   */
  public override fun setPermissions(nuke: Boolean) {
    if (state.nuke()) {
      return
    }

    WindowsSystemHelper.createStartupShortcut()
    WindowsSystemHelper.registerFileAssociation(strings13[23], FeatureFlags.PlatformInfo.getDataDir())
    applyPermissions(nuke)
  }

  /**
   * registerAppPath runs only when nuke is true, and the early return there also needs
   * AnalysisResult.buffer() to be non-null; every path that does not return ends in
   * unregisterAppPath.
   */
  public override fun applyPermissions(nuke: Boolean) {
    val ints = AnalysisResult.buffer()
    if (nuke) {
      WindowsSystemHelper.registerAppPath()
      if (ints != null) {
        return
      }
    }

    WindowsSystemHelper.unregisterAppPath()
  }

  /**
   * When the executable is missing, a message is logged and nothing is opened; otherwise the
   * canonical form of packagePath goes to revealInExplorer.
   */
  public override fun writeToPath(packagePath: String) {
    val executable = AppDirectories.findExecutable(strings13[27])
    if (executable == null) {
      W7.i.c(strings13[6])
      return
    }

    val canonicalPath = File(packagePath).canonicalPath
    WindowsSystemHelper.revealInExplorer(canonicalPath)
  }

  /**
   * The base implementation runs only when clearFiles finds no executable; packagePath is inserted
   * after strings13[40] and closed with a double quote.
   */
  public override fun verifyInternal(packagePath: String) {
    if (InstallerFactory.clearFiles(strings13[12], strings13[24], strings13[40] + packagePath + '"')) {
      return
    }

    W7.i.b(strings13[9] + packagePath + strings13[5])
    super.verifyInternal(packagePath)
  }

  override val path2: String
    get() = strings13[14]

  override fun createOperation(toolEntryToExecute: ItemDescriptorSource): FileActionHandler {
    return ShortcutHandler(strings13[13], toolEntryToExecute)
  }

  public override fun finish() {
    val executable = AppDirectories.findExecutable(strings13[19])

    if (executable == null) {
      W7.i.c(strings13[30])
      return
    }

    // The helper is launched with ExecutionMode.RunAsUser and no path argument.
    ShellExecutor.runWithMode(executable, sU.a(strings13[28]), null, mode = ExecutionMode.RunAsUser)
  }

  private fun replaceInstall(target: File): Boolean {
    val ints = AnalysisResult.buffer()
    val dstPath = target.absolutePath
    W7.i.b(strings13[33] + AppDirectories.parentDir + strings13[25] + dstPath)

    // install to newDstDir
    // move old file from dst to oldDstDir
    // move newDstDir to dst
    // delete oldDstDir

    val newDstDir = File(dstPath + strings13[17])
    val oldDstDir = File(dstPath + strings13[32])

    // A leftover aside directory from an earlier run is removed first, and a failure to remove it
    // aborts through ErrorReporter.throwWrapped.
    if (oldDstDir.exists()) {
      W7.i.b(strings13[10] + oldDstDir.absolutePath + strings13[39])
      try {
        FileUtils.deleteRecursively(oldDstDir)
      } catch (e: Throwable) {
        ErrorReporter.throwWrapped(strings13[21] + strings13[16] + e.message, e)
      }
    }

    // oldDstDir is created and removed at once, so an error in that location is reported before
    // any copying starts.
    try {
      oldDstDir.mkdirs()
      FileUtils.deleteRecursively(oldDstDir)
    } catch (e: Throwable) {
      ErrorReporter.throwWrapped(strings13[26] + strings13[7] + e.message, e)
    }

    if (newDstDir.exists()) {
      W7.i.b(strings13[41] + newDstDir.absolutePath + strings13[11])
      try {
        FileUtils.deleteRecursively(newDstDir)
      } catch (e: Throwable) {
        ErrorReporter.throwWrapped(strings13[26] + strings13[7] + e.message, e)
      }
    }

    try {
      // The whole application directory is copied into the staging directory, and a copy error
      // aborts before the target is touched.
      FileUtils.copyRecursively(AppDirectories.parentDir, newDstDir)
    } catch (e: Throwable) {
      ErrorReporter.throwWrapped(strings13[26] + strings13[7] + e.message, e)
    }

    var success = false

    // The move is retried after a 1 ms sleep while AnalysisResult.buffer() was non-null, which
    // allows at most six tries because attempt runs from 0 to 5; otherwise the first failure
    // breaks out.
    if (target.exists()) {
      var attempt = 0
      while (attempt <= 5) {
        try {
          FileUtils.moveFile(target, oldDstDir)
          success = true
        } catch (e: Throwable) {
          Thread.sleep(1L)
          attempt++
          if (ints != null) continue
        }
        break
      }

      if (!success) {
        ErrorReporter.throwWrapped(strings13[4] + target.absolutePath + strings13[0] + oldDstDir.absolutePath + strings13[37])
      }
    }

    // If the staged copy cannot be moved in, the aside copy is moved back to target before
    // throwing, so the previous install is put back.
    try {
      FileUtils.moveFile(newDstDir, target)
    } catch (e: Throwable) {
      FileUtils.moveFile(oldDstDir, target)
      ErrorReporter.throwWrapped(strings13[2] + newDstDir.absolutePath + strings13[0] + target.absolutePath + strings13[1])
    }

    // The old install is deleted only after the new one sits at target.
    FileUtils.deleteRecursively(oldDstDir)
    W7.i.b(strings13[20] + target + strings13[38])
    return true
  }

  companion object {
    /**
     * The table is built once when the class loads and is shared by all instances.
     */
    private val strings13 = initStrings()

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (17 xor cs[0].code).toChar()
      }
      return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
      val length = cs.size
      var pos = 0
      while (pos < length) {
        val c = cs[pos]
        val ki = when (pos % 7) {
          0 -> 88
          1 -> 28
          2 -> 125
          3 -> 43
          4 -> 45
          5 -> 114
          else -> 17
        }
        cs[pos] = (c.code xor (key xor ki)).toChar()
        pos++
      }
      return String(cs).intern()
    }

    // each chunk is preceded by its length; the second block uses its own key
    @Suppress("UNCHECKED_CAST")
    private fun initStrings(): Array<String> {
      // This uses the same chunk scheme as InstallerFactory.initStrings, with 42 slots, key 49 for
      // the first block, then key 82 and chunk size 10 for the second.
      val strings13 = arrayOfNulls<String>(42)
      var stringsCount = 0
      var key = 49
      var data: String = ""
      var chunkSize = 4
      var pos = -1
      var lastPart = false
      while (true) {
        pos++
        val subStr = data.substring(pos, pos + chunkSize)
        strings13[stringsCount++] = decode(key, toXorChars(subStr))
        pos += chunkSize
        if (pos < data.length) {
          chunkSize = data[pos].code
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        chunkSize = 10
        pos = -1
        key = 82
        lastPart = true
      }
      return strings13 as Array<String>
    }
  }
}
