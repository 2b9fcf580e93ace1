/*
 * Helpers built around one shared dv factory. objectOf, buildObject, toJsonArray and jsonArrayOf
 * create values through factory.d() or factory.e() and fill them by calling the a and c overloads.
 * Before that, toElement turns null, fR or String inputs into fN values. The extension functions
 * read values back and fall back to a caller default, or to a new empty value, when the receiver
 * is null or of another type. A private string table, built once at load by prepare and decode,
 * supplies the text of the error messages.
 */
package com.jetbrains.toolbox

import b.b.c.Ij
import b.b.c.Io
import com.a.a.b.S
import com.a.a.c.dv
import com.a.a.c.fN
import com.a.a.c.j.f4
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import com.a.a.c.j.fV
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Строки. Каждый блок состоит из фрагментов: длина первого задана отдельно,
 * перед каждым следующим стоит символ с его длиной.
 */
private val strings: Array<String> = run {
  // Holds 27 slots filled in order across both blocks. count keeps running from the first block
  // into the second, so the second block's pieces land right after the first's.
  val result = arrayOfNulls<String>(27)
  var count = 0
  for ((blob, firstLength, key) in listOf(Triple("", 17, 35), Triple("", 50, 100))) {
    var chunkLength = firstLength
    var position = 0
    while (true) {
      // Each piece is cut from the blob, passed through prepare, then decoded with its block's
      // key.
      result[count++] = decode(key, prepare(blob.substring(position, position + chunkLength)))
      position += chunkLength
      if (position >= blob.length) break
      // The char right after a piece gives the next piece's length by its code, and position++
      // then skips that char.
      chunkLength = blob[position].code
      position++
    }
  }
  @Suppress("UNCHECKED_CAST")
  val decoded = result as Array<String>
  decoded
}

/**
 * A single instance serves every builder here and is also returned by tinyJsonInstance, so all
 * created values come from it.
 */
private val factory: dv = dv()

/**
 * Стандартная конфигурация, в которой задан только второй параметр (маска 2045).
 */
public val jsonConfig: Ij =
  Ij(Io.a(Io.p.b(), false, true, false, false, false, false, false, null, false, null, null, 2045, null), null, 2, null)

public fun buildObject(block: (fR) -> Unit = {}): fR =
  factory.d().apply(block)

/**
 * Each pair is added according to its value's runtime type. An Instant is stored as its
 * formatInstant text. A List is converted element by element through toElement, so a list holding
 * anything other than null, fR or String throws S. Any other value type ends in
 * IllegalStateException from error.
 */
public fun objectOf(vararg properties: Pair<String, Any>): fR =
  factory.d().apply {
    properties.forEach { (name, value) ->
      when (value) {
        is String -> a(name, value)
        is Int -> a(name, value)
        is Long -> a(name, value)
        is Boolean -> a(name, value)
        is Instant -> a(name, value.formatInstant())
        is List<*> -> c(name, toJsonArray(value.map { toElement(it) }))
        is fN -> a(name, value)
        else -> error(strings[6] + value::class.simpleName)
      }
    }
  }

public fun Instant.formatInstant(): String =
  DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(atZone(ZoneId.systemDefault()))

/**
 * LocalDateTime.from drops any zone or offset in the text. The local fields are then read against
 * the offset in effect at the moment of the call, not the offset at the parsed time.
 */
public fun String.parseInstant(): Instant =
  LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(this))
    .toInstant(OffsetDateTime.now().offset)

public fun toJsonArray(elements: Iterable<fN> = emptyList()): fQ =
  factory.e().apply {
    elements.forEach { a(it) }
  }

public fun jsonArrayOf(vararg elements: fN): fQ =
  factory.e().apply {
    elements.forEach { a(it) }
  }

public fun jsonArrayOf(vararg elements: String): fQ =
  factory.e().apply {
    elements.map { toElement(it) }.forEach { a(it) }
  }

/**
 * null maps to the shared fV.c, an fR is returned as is, a String goes through f4.f, and any other
 * type throws S.
 */
public fun toElement(value: Any?): fN =
  when (value) {
    null -> fV.c
    is fR -> value
    is String -> f4.f(value)
    else -> throw S(strings[2] + value.javaClass + strings[23])
  }

/**
 * Возвращает элемент как [fR] или новый пустой объект.
 */
public fun fN?.asObjectOrEmpty(): fR =
  when (this) {
    is fR -> this
    else -> factory.d()
  }

/**
 * Возвращает элемент как [fQ] или новый пустой массив.
 */
public fun fN?.asArrayOrEmpty(): fQ =
  when (this) {
    is fQ -> this
    else -> factory.e()
  }

/**
 * Глубокая копия результата [asObjectOrEmpty].
 */
public fun fN?.copyObject(): fR =
  asObjectOrEmpty().C()

/**
 * То же, что [asObjectOrEmpty].
 */
public fun fN?.asObject(): fR =
  asObjectOrEmpty()

/**
 * То же, что [asArrayOrEmpty].
 */
public fun fN?.asArray(): fQ =
  asArrayOrEmpty()

public fun emptyObject(): fR =
  factory.d()

public val tinyJsonInstance: dv
  get() = factory

public fun fR.hasKey(key: String): Boolean =
  d(key)

public fun fN?.asBoolean(default: Boolean = false): Boolean =
  if (this != null) a(default) else default

public fun fN?.asInt(default: Int = 0): Int =
  optionalInt(default)

/**
 * The Int default is widened to Long before use.
 */
public fun fN?.asLong(default: Int): Long =
  optionalLong(default.toLong())

public fun fN?.asString(default: String = ""): String =
  this?.c(default) ?: default

public fun fN?.optionalString(default: String): String =
  this?.c(default) ?: default

public fun fN?.optionalInt(default: Int = 0): Int =
  if (this != null) b(default) else default

public fun fN?.optionalLong(default: Long = 0): Long =
  if (this != null) a(default) else default

public fun fN?.optionalBoolean(default: Boolean = false): Boolean =
  if (this != null) a(default) else default

/**
 * True for null or when b() returns 0.
 */
public fun fN?.isNullOrEmpty(): Boolean =
  this == null || b() == 0

/**
 * Each key is looked up with a on the current element. Once a step yields something that is not
 * fR, the rest of the path gives null. With no keys the receiver itself is returned. For keys "x"
 * and "y" this is this.a("x") followed by .a("y"), provided both steps are fR.
 */
public fun fN?.getByPath(vararg keys: String): fN? =
  keys
    .fold(this) { element, key ->
      (element as? fR)?.a(key)
    }

private fun prepare(chunk: String): CharArray {
  val chars = chunk.toCharArray()
  if (chars.size < 2) {
    // Only one-character chunks get this extra xor with 0x3d on their single character.
    chars[0] = (chars[0].code xor 0x3d).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The masks repeat every 7 characters and each is combined with the key, so index 7 uses the
    // same mask as index 0.
    val mask = when (index % 7) {
      0 -> 56
      1 -> 89
      2 -> 102
      3 -> 123
      4 -> 14
      5 -> 16
      else -> 61
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  // intern makes equal decoded strings share one instance.
  return String(chars).intern()
}
