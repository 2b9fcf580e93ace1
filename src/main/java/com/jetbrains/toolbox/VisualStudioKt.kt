/*
 * Defines the VS_INSTANCE_ID_KEY constant, computed once at file load by passing a char array
 * through the file's private XOR routine with key 110.
 */
@file:JvmName("VisualStudioKt")

package com.jetbrains.toolbox

val VS_INSTANCE_ID_KEY: String = decrypt(110, toCharArray(""))

private fun toCharArray(s: String): CharArray {
  val charArry = s.toCharArray()
  if (charArry.size < 2) { charArry[0] = (charArry[0].code xor 9).toChar() }
  return charArry
}

private fun decrypt(key: Int, arry: CharArray): String {
  val size = arry.size
  var result: Char
  var index = 0
  while (index < size) {
    val charValue = arry[index]
    val index_7 = index % 7
    val encryptKey = when(index_7) {
      0 -> 69
      1 -> 111
      2 -> 72
      3 -> 3
      4 -> 69
      5 -> 5
      else -> 9
    }
    // Mask for index i is key ^ the value chosen by i % 7; XOR is its own inverse, so applying the
    // same mask twice restores the input.
    result = (charValue.code xor (key xor encryptKey)).toChar()
    arry[index] = result
    ++index
  }

  return String(arry).intern()
}
