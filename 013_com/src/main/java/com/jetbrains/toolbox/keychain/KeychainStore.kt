/*
 * Stores and looks up secrets by cache key through a SecretBackend picked once at construction for
 * Windows, macOS or Linux. Every store and lookup runs under one ReentrantLock. Backend failures
 * are logged and swallowed: a failed store returns normally, and a failed or empty lookup returns
 * an empty string. The file's strings come from unpackStrings, which splits packed chunks into
 * entries and XOR-unscrambles each one.
 */
package com.jetbrains.toolbox.keychain

import com.Zc.Za.Zc.Zl.Zga
import com.jetbrains.toolbox.MessageCodec
import com.jetbrains.toolbox.PlatformInfo
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.Za.ZVk

// The strings are kept scrambled and unpacked when this file is first used.
private val storeStrings: Array<String> = unpackStrings(12, arrayOf("", ""), intArrayOf(3, 7), intArrayOf(50, 33))

open class KeychainStore {

  private val backend: SecretBackend
  // Serializes store, storeConverted and lookup, so only one backend call from this instance runs
  // at a time.
  private val lock = ReentrantLock()

  open fun store(cacheKey: String, password: String) {
    lock.withLock {
      try {
        backend.storePassword(storeStrings[9], cacheKey, password)
      } catch (t: Throwable) {
        ZVk.Zc(t, "${storeStrings[2]}$cacheKey${storeStrings[1]}")
      }
    }
  }

  // Converts the value with MessageCodec.toText, then goes through store with the same locking and
  // error handling.
  fun storeConverted(cacheKey: String, value: Zga) = store(cacheKey, MessageCodec.toText(value))

  open fun lookup(cacheKey: String): String = lock.withLock {
    try {
      // A null from the backend becomes "", so callers see the same result for a missing entry and
      // for a failed lookup.
      backend.lookupPassword(storeStrings[10], cacheKey).orEmpty()
    } catch (t: Throwable) {
      ZVk.Zb(t, "${storeStrings[3]}$cacheKey${storeStrings[4]}${t.message}")
      ""
    }
  }

  init {
    backend = when {
      PlatformInfo.isWindows() -> {
        WindowsKeychainBackend()
      }
      PlatformInfo.isMac() -> {
        MacOsKeychainBackend()
      }
      PlatformInfo.isLinux() -> {
        LinuxKeychainBackend()
      }
      else -> {
        TODO(storeStrings[8])
      }
    }
  }

  companion object
}

/**
 * Walks each packed chunk in order and appends its entries to result. A chunk's first entry takes
 * firstLengths[part] chars. Each later entry is preceded by one char whose code is its length. For
 * example, with first length 3 and then a prefix char of code 5, it takes chars 0..2, skips index
 * 3 and takes 4..8. count must cover all entries, or result indexing throws.
 */
private fun unpackStrings(count: Int, packed: Array<String>, firstLengths: IntArray, seeds: IntArray): Array<String> {
  val result = Array(count) { "" }
  var next = 0
  for (part in packed.indices) {
    val source = packed[part]
    var length = firstLengths[part]
    var index = 0
    while (true) {
      result[next++] = unscramble(seeds[part], source.substring(index, index + length))
      index += length
      if (index >= source.length) break
      // Each following entry is prefixed by its length
      length = source[index].code
      index++
    }
  }
  return result
}

/**
 * Each char is XORed with seed xor keys[i % 7], so index 8 uses keys[1]. A one-char string gets an
 * extra XOR with 0x6d first. The result is interned.
 */
private fun unscramble(seed: Int, s: String): String {
  val keys = intArrayOf(87, 61, 112, 106, 61, 70, 109)
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x6d).toChar()
  }
  for (i in chars.indices) {
    chars[i] = (chars[i].code xor (seed xor keys[i % 7])).toChar()
  }
  return String(chars).intern()
}
