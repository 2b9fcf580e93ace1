/*
 * Installs the offer that matches a request and a response. It finds the request's remote entry in
 * the payload, resolves that entry's latest build through the channel registry and picks an offer.
 * It then installs it and updates the item with a descriptor read from nested objects of the
 * request. Each early failure is reported to the user and returns before any install. Usage events
 * record the start and then success, failure or cancellation under separate labels. The registry
 * release and context unregister follow every install attempt.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

internal class ProcessTask(private val serviceHub: ServiceHub, private val request: fR, private val response: fR): (ResultPayload, ExecutionContext) -> Unit {
  override fun invoke(payload: ResultPayload, context: ExecutionContext) {
    this.process(payload, context)
  }
  fun process(payload: ResultPayload, context: ExecutionContext) {
    val entry: RemoteEntry? = payload.findRemoteEntry(this.request)
    if (entry == null) {
      this.serviceHub.errorReporter.report(strings[14])
      return
    }
    val installationResult: ChannelInstallation
    try {
      installationResult = this.serviceHub.channelRegistry.resolve(entry.latest)
    } catch (e: Throwable) {
      // When the thrown exception has no message, a fixed table string is reported instead.
      this.serviceHub.errorReporter.report(e.message ?: strings[3])
      return
    }

    val version: VersionOffer? = entry.resolveOffer(installationResult, this.response)
    if (version == null) {
      this.serviceHub.errorReporter.report(strings[2])
      return
    }
    val product: fR = version.product.toJson()
    // Skipping needs both conditions: the product's flag, read with a default of false, must be
    // set, and settings must not enable the string read from the product. The item then gets a
    // state with an empty object node instead of an install.
    if (product.a(strings[12]).booleanValue(false) && !this.serviceHub.settingsProvider.current().isEnabled(product.a(strings[5]).stringValue())) {
      this.serviceHub.itemStates.update(ItemState(this.request, objectNodeOf()))
      return
    }
    val logger: UsageLogger = this.serviceHub.usageLogger
    logger.reportToolActionLabel(strings[6], context.numericId, version.product.version, version.product.label)
    try {
      val buildVersion: BuildVersion = this.serviceHub.install(version, context)
      // The descriptor comes from three nested lookups into the request, each turned into an
      // object node. A failure here falls into the catch like an install failure, after the build
      // is already installed.
      val versionInfo: fR = request.a(strings[15]).asObjectNode()
      val buildInfo: fR = versionInfo.a(strings[7]).asObjectNode()
      val channelInfo: fR = buildInfo.a(strings[10]).asObjectNode()
      val descriptor: BuildDescriptor = BuildDescriptor(channelInfo)
      this.serviceHub.updateItem(buildVersion, descriptor, this.serviceHub.settingsProvider.current().isBetaEnabled)
      logger.reportToolActionLabel(strings[0], context.numericId, version.product.version, version.product.label, strings[11])
    } catch (throwable: Throwable) {
      val errorMessage: String = throwable.message ?: strings[1]
      W7.i.d(throwable, errorMessage)
      // A failure in a live context is recorded and reported to the user. A cancelled context is
      // recorded under its own label and not reported.
      if (!context.isCancelled()) {
        logger.reportToolActionLabel(strings[9], context.numericId, version.product.version, version.product.label, strings[8])
        this.serviceHub.errorReporter.report(errorMessage)
        return
      }
      logger.reportToolActionLabel(strings[9], context.numericId, version.product.version, version.product.label, strings[16])
    } finally {
      // Also runs after the return inside the catch.
      this.serviceHub.channelRegistry.release()
      context.unregister()
    }
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(18).also {
      val next = unpack("", 8, 35, it, 0)
      unpack("", 9, 127, it, next)
    } as Array<String>

    // Reads length-prefixed chunks from the packed data and decodes each one into the table.
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // pos begins at -1 so the first chunk starts at 0; each following chunk's length is the char
      // right after the previous one.
      var index = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out[index++] = decode(key, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
          return index
        }
        length = data[pos].code
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xb).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val shift = when (i % 7) {
          0 -> 47
          1 -> 120
          2 -> 74
          3 -> 42
          4 -> 43
          5 -> 80
          else -> 11
        }
        // Each char is XORed with key xor a per-position constant that repeats every seven chars.
        chars[i] = (chars[i].code xor (key xor shift)).toChar()
      }
      return String(chars).intern()
    }
  }
}
