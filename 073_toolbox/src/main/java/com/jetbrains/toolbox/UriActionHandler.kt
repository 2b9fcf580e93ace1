/*
 * Handles one incoming URL: it refuses the URL while the installer is busy, parses it, and
 * resolves the installed item that should open it. It then launches either a linked project path
 * or the URL itself. The query supplies an install value, which is classified by FileUtils and
 * matched in networkState, and a project name. Resolution failures and launch outcomes go to
 * reportState, and failures also go through showWarning.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.RepoSpec
import java.net.URI
import org.tinylog.b.VX

class UriActionHandler(private val installer: ItemInstaller, private val url: String) {
  suspend operator fun invoke() {
    val uri: URI
    // A busy installer drops the request after logging; nothing is retried here.
    if(installer.isBusy) {
      VX.j.c(strings[8]+ url)
      return
    }

    VX.j.b(strings[12]+ url)

    try {
      uri = URI(url.trim())
    } catch(ex:Throwable) {
      VX.j.b(ex, strings[6]+ url + strings[0])
      installer.settings.showWarning(strings[22]+ url)
      return
    }

    val queryParams = FileUtils.parseQuery(uri)
    val qParamInstall = queryParams[strings[25]]
    // An absent install value is classified as an empty string rather than skipped.
    var fileKind = FileUtils.classifyUrl(qParamInstall ?: "")
    val linkedApp : AppEntry? = if(qParamInstall == null)
      null
    else {
      installer.networkState.find(RepoSpec(qParamInstall))
    }

    val projectName = queryParams[strings[1]]

    // A project name takes priority when picking telemetry labels; otherwise the second label
    // records whether networkState matched the install value.
    val telemetryArg1 : String?
    val telemetryArg2 : String?
    if( projectName != null) {
      telemetryArg1 = strings[10]
      telemetryArg2 = null
    } else {
      telemetryArg1 = strings[21]
      telemetryArg2 = if(linkedApp != null) {
        strings[24]
      } else {
        strings[14]
      }
    }

    val item : InstalledItem
    val itemId : String
    try {
      val urlito2 = ItemInstaller.normalizeUrl(url)
      val n2 = projectName ?: linkedApp?.name
      item = installer.resolveItem(url, urlito2, n2)
      itemId = item.settings.id
    } catch(t:Throwable) {
      VX.j.c(t, strings[20]+ url + ' ' + t.message)
      // No item id exists yet, so a table string is reported as the id, with success false.
      installer.installer.reportState(strings[2], telemetryArg1, fileKind, telemetryArg2, false)
      installer.settings.showWarning(strings[16]+ url + strings[3] + t.message)
      return
    }
    val app =  item
    // A URL whose extracted name equals this entry stops after logging, before any launch or
    // report.
    if (ItemInstaller.extractName(url) == strings[5]) {
      VX.j.b(strings[19])
      return
    }

    try {
      val launcherSvc = installer.applicationRepository.forItem(app)

      // A linked app opens its path; an install value that classifyUrl rejected goes to
      // ErrorReporter without reportState; anything else launches the raw URL.
      if(linkedApp != null) {
        launcherSvc.launchProject(linkedApp.path)
        installer.installer.reportState(itemId, telemetryArg1, fileKind, telemetryArg2, true)
      } else if ((qParamInstall != null) && (fileKind == null) ) {
        ErrorReporter.report(strings[7])
      } else {
        launcherSvc.launchUrl(url)
        installer.installer.reportState(itemId, telemetryArg1, fileKind, telemetryArg2, true)
      }

      VX.j.b(strings[13] + url)
    } catch(t:Throwable) {
      VX.j.c(strings[23]+ url + strings[4] + t.message)
      installer.settings.showWarning(strings[15] + app.settings.channel + strings[18] + t.message)
      installer.installer.reportState(itemId, telemetryArg1, fileKind, telemetryArg2, false)
    }
  }

  companion object {
    private val strings: Array<String>

    // Decodes the string table; its second part uses its own key
    init {
      val tab = arrayOfNulls<String>(26)
      var pos = 0
      var part = ""
      var partsIdx = 0
      var partPos = -1
      var len = part.length
      // Chunk length and key are vars because the second part resets them along with part, partPos
      // and len.
      var keyChar = 8.toChar()
      var key = 17
      while (true) {
        partPos++
        val chars = part.substring(partPos, partPos + keyChar.toInt()).toCharArray()

        if (chars.size < 2) {
          chars[0] = chars[0].toInt().xor(113).toChar()
        }

        var value = decodeString(key, chars)
        tab[pos++] = value
        partPos += keyChar.toInt()

        if (partPos < len) {
          keyChar = part[partPos]
          continue
        }
        // Only two parts are read, so the loop ends once the second one runs out.
        if (partsIdx == 1) {
          break  // End of strings array reached
        }

        partsIdx++
        part = ""
        partPos = -1
        len = part.length
        keyChar = 4.toChar()
        key = 114
      }
      strings = tab as Array<String>
    }

    private fun decodeString (key: Int, chars: CharArray): String {
      var i = 0
      val len = chars.size
      while (i < len) {
        // i mod 7 selects one of seven masks, each XORed with the current part's key.
        val keyIndex = when (i % 7) {
          0 -> 73
          1 -> 77
          2 -> 64
          3 -> 29
          4 -> 118
          5 -> 46
          6 -> 113
          else -> 0
        }
        chars[i] = chars[i].toInt().xor((key xor keyIndex)).toChar()
        i++
      }
      return String(chars).intern()
    }
  } // companion
} // UriActionHandler
