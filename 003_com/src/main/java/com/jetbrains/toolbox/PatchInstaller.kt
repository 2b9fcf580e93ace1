/*
 * Installs a target build into installDir, either by applying a downloaded patch set or by
 * downloading and unpacking a full archive. install runs prepare and then, unless prepare reports
 * FAILED, writes the target to stateFile so the next prepare can compare it with what is
 * installed. prepare may return ALREADY_HERE early; otherwise it empties installDir, tries
 * runPatches, and if patching does not succeed it empties the directory again and runs applyPatch.
 * Both download paths go through downloadTo, report to the shared progress controller and delete
 * their temp directories in a finally block.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File
import java.nio.file.Files

/**
 * client backs every HttpFetcher created here, and handlers are used only by PatchInstaller2
 * during patching.
 */
class PatchInstaller(
  private val target: EncodedContent, private val patches: PatchSet?,
  private val installDir: File, private val stateFile: File, private val progress: ProgressController,
  private val client: SettingsStore, private val handlers: List<ActionHandlerBase>
) {

  fun install(): LaunchOptions {
    val prepareResult = prepare()
    // ALREADY_HERE and SUCCEEDED results both rewrite stateFile, so the stored state always
    // reflects the last non-failed run.
    if (prepareResult.source == ProcessStatus.FAILED) return prepareResult
    try {
      NodeFileStore.instance.writeFormattedText(stateFile, target.withAuth())
    } catch (t: Throwable) {
      // A failed state write keeps prepare's status and patch mode but adds the error text and
      // passes false as the fourth argument.
      return LaunchOptions(prepareResult.source, systemStrings.get(35) + stateFile + systemStrings.get(21) + t.message, prepareResult.patchMode, false)
    }

    W7.i.b(systemStrings.get(3) + target.name + " " + target.displayName + systemStrings.get(48) + installDir + ".")
    return prepareResult
  }

  fun prepare(): LaunchOptions {
    // A missing stateFile, or one that cannot be read, leads straight to a fresh install, because
    // read errors are logged and treated as null.
    if (stateFile.exists()) {
      val stored = try {
        NodeFileStore.instance.read(stateFile)
      } catch (t: Throwable) {
        W7.i.c(t, systemStrings.get(34) + stateFile)
        null
      }
      if (stored != null) {
        val prev = EncodedContent(stored)
        // An early return happens only when isSameAs matches and then either hasCommonEntry holds
        // or there are no patches; with patches present the code logs and falls through to
        // reinstall.
        if (prev.isSameAs(target)) {
          if (ObfuscatedStrings.hasCommonEntry(prev, target)) {
            W7.i.b(systemStrings.get(0))
            return LaunchOptions(ProcessStatus.ALREADY_HERE)
          }
          if (patches == null || patches.patches.isEmpty()) {
            W7.i.c(systemStrings.get(20))
            return LaunchOptions(ProcessStatus.ALREADY_HERE)
          }
          W7.i.d(systemStrings.get(14) + installDir)
        }
      }
    }

    try {
      prepareDirectory()
    } catch (e: Throwable) {
      W7.i.c(systemStrings.get(23) + e.message)
      return LaunchOptions(ProcessStatus.FAILED, systemStrings.get(40) + e.message)
    }

    // With no patches the mode is NO_PATCHES and only the full install runs; SUCCEEDED returns at
    // once; FAILED or FAILED_DOWNLOAD empties installDir again so the full install starts from an
    // empty directory, and that status is reported with its result.
    val patchMode = if (patches != null) {
      val result = try {
        runPatches(patches)
      } catch (e: Throwable) {
        W7.i.d(systemStrings.get(1) + e.message + " " + patches)
        // Exceptions that escape runPatches, not only download errors, are reported as
        // FAILED_DOWNLOAD.
        return LaunchOptions(ProcessStatus.FAILED, e.message ?: systemStrings.get(43), PatchStatus.FAILED_DOWNLOAD)
      }
      if (result == PatchStatus.SUCCEEDED) return LaunchOptions(ProcessStatus.SUCCEEDED, "", result)
      W7.i.d(systemStrings.get(29) + (if (result == PatchStatus.FAILED_DOWNLOAD) systemStrings.get(17) else systemStrings.get(37)) + systemStrings.get(49))
      try {
        prepareDirectory()
      } catch (e: Throwable) {
        W7.i.c(systemStrings.get(40) + e.message)
        return LaunchOptions(ProcessStatus.FAILED, systemStrings.get(40) + e.message)
      }
      result
    } else {
      PatchStatus.NO_PATCHES
    }

    return try {
      applyPatch()
      LaunchOptions(ProcessStatus.SUCCEEDED, "", patchMode)
    } catch (t: Throwable) {
      LaunchOptions(ProcessStatus.FAILED, t.message ?: systemStrings.get(42), patchMode)
    }
  }

  fun applyPatch() {
    // The archive lives only in this temp directory, which is deleted even when download or
    // unpacking fails.
    val tempDir = Files.createTempDirectory(systemStrings.get(53)).toFile()
    try {
      val archive = File(tempDir, systemStrings.get(13))

      progress.updateState(ProgressType.NORMAL, target.expiry, buildStatus(systemStrings.get(32)))
      val down = HttpFetcher(client)
      try {
        this.downloadTo(down, this.localSource(target), archive, progress)
      } catch (t: Throwable) {
        W7.i.c(t, systemStrings.get(31) + t.message)
        fail(systemStrings.get(25) + t.message, t)
      }

      // Unpacking has no measurable progress, so the total is set to 1 and the state to
      // indeterminate.
      progress.updateState(ProgressType.INDETERMINATE, 1L, buildStatus(systemStrings.get(24)), false)
      try {
        Installer(target, archive, installDir).dispatch()
      } catch (t: Throwable) {
        W7.i.c(t, systemStrings.get(41) + t.message)
        fail(systemStrings.get(44) + t.message, t)
      }
    } finally {
      tempDir.deleteRecursively()
    }

    W7.i.b(systemStrings.get(27) + target.name + " " + target.displayName + systemStrings.get(18) + installDir + ".")
  }

  private fun runPatches(patchSet: PatchSet): PatchStatus {
    val down = HttpFetcher(client)
    val tempDir = Files.createTempDirectory(systemStrings.get(46)).toFile()
    try {
      // The progress total is the sum of every patch's expiry; for example, patches with 10 and 20
      // give a total of 30.
      progress.updateState(ProgressType.NORMAL, patchSet.patches.sumOf { it.expiry }, buildStatus(systemStrings.get(9)))
      val list = ArrayList<Pair<ContactInfo, File>>()
      for (patch in patchSet.patches) {
        // Files are numbered from the current list size plus one, so the first patch gets suffix 1
        // and the second gets 2.
        val patchFile = File(tempDir, systemStrings.get(36) + (list.size + 1))
        if (progress.isRunning()) fail(systemStrings.get(50))

        W7.i.a(systemStrings.get(33) + patch)
        try {
          this.downloadTo(down, this.patchSource(patch), patchFile, progress)
        } catch (t: Throwable) {
          W7.i.c(t, systemStrings.get(51) + patch + systemStrings.get(2) + t.message)
          // One failed download stops the remaining downloads, and no patch is applied.
          return PatchStatus.FAILED_DOWNLOAD
        }
        list.add(patch to patchFile)
      }
      W7.i.b(systemStrings.get(47))

      progress.updateState(ProgressType.INDETERMINATE, 1L, buildStatus(systemStrings.get(10)), false)
      return try {
        // The downloaded patch/file pairs are passed in the same order as patchSet.patches.
        PatchInstaller2(patchSet.header, list, installDir, handlers).install()
        PatchStatus.SUCCEEDED
      } catch (t: Throwable) {
        W7.i.d(t, systemStrings.get(5) + t.message)
        PatchStatus.FAILED
      }
    } finally {
      tempDir.deleteRecursively()
    }
  }

  /**
   * The status text is the prefix, channel and action joined by single spaces.
   */
  private fun buildStatus(action: String) = target.prefix + " " + target.channel + " " + action

  private fun prepareDirectory() {
    val d = installDir
    try {
      // Everything already in installDir is removed before patching or unpacking.
      FileUtils2.deleteRecursively(d)
    } catch (t: Throwable) {
      W7.i.b(t, systemStrings.get(38) + d + " " + t.message)
      fail(systemStrings.get(11) + d, t)
    }
    d.mkdirs()
    // The result of mkdirs is not checked directly; a directory that still does not exist is
    // passed to fail.
    if (!d.exists()) {
      W7.i.b(systemStrings.get(7) + d)
      fail(systemStrings.get(45) + d)
    }
  }

  /**
   * The archive entry is built with toArchiveSource and patch entries with toDirectorySource;
   * downloadTo verifies the file against this source.
   */
  private fun localSource(s: EncodedContent) = VersionEntry(s.buildDate, s.expiry, ChecksumVerifier.toArchiveSource(s))
  private fun patchSource(s: ContactInfo) = VersionEntry(s.address, s.expiry, ChecksumVerifier.toDirectorySource(s))

  private fun downloadTo(f: HttpFetcher, s: VersionEntry, file: File, p: ProgressController) {
    val n = s.name
    W7.i.a(systemStrings.get(4) + n)
    W7.i.b(systemStrings.get(39) + s)

    val r = f.download(n, file, s.timestamp, p)
    // Any result other than SuccessResult fails; the message comes from ErrorResult when
    // available, and fail is called first with a separate message if p.isRunning() is true.
    if (r !is SuccessResult) {
      if (p.isRunning()) {
        fail(systemStrings.get(16))
      }
      fail(if (r is ErrorResult) r.message else systemStrings.get(12))
    }

    try {
      // Verification runs only after a successful download, and its errors are passed to fail with
      // the cause attached.
      ObfuscatedStrings.verify(s.source, file)
    } catch (e: Throwable) {
      fail(systemStrings.get(22) + e.message, e)
    }
  }

  companion object {
    private val systemStrings: Array<String>

    // Each entry is stored as a length character followed by that many encoded characters.
    init {
      // There are 54 slots, filled in order by count.
      val strings = arrayOfNulls<String>(54)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = '/'.code
      var pos = -1
      var key = 47
      var lastPart = false
      // Each pass decodes chunkLength characters after pos, then reads the next length from the
      // character that follows; when data runs out, a second pass uses key 67 and starting length
      // 15, and lastPart ends the loop after it.
      while (true) {
        pos++
        strings[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        if (lastPart) break
        data = ""
        length = data.length
        chunkLength = 15
        pos = -1
        key = 67
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      val table = strings as Array<String>
      systemStrings = table
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A one-character chunk is XORed with 0x3b before decode is applied.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3b).toChar()
      }
      return chars
    }

    // XORs every character with the key combined with a repeating seven-value mask.
    private fun decode(key: Int, chars: CharArray): String {
      var i = 0
      while (i < chars.size) {
        val mask = when (i % 7) {
          0 -> 39
          1 -> 123
          2 -> 103
          3 -> 76
          4 -> 72
          5 -> 42
          else -> 59
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
        i++
      }
      // Interning makes equal decoded strings share a single instance.
      return String(chars).intern()
    }
  }
}
