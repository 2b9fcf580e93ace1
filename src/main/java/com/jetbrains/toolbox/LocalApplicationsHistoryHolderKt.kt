/*
 * Exposes HISTORY_FILENAME as a static JVM field, decoded once when the class loads. A value of a
 * single character gets an extra XOR with 0x77 first. Each character is then XORed with 0x2A XOR a
 * key picked by its position mod 7, and the result is interned.
 */
@file:JvmName("LocalApplicationsHistoryHolderKt")

package com.jetbrains.toolbox

@JvmField
val HISTORY_FILENAME: String = decrypt("")

private fun decrypt(value: String): String {
    val encipheredText = value.toCharArray()
    if(encipheredText.size < 2) {
        encipheredText[0] = encipheredText[0].code.xor(0x77).toChar()
    }
    return decryptString(0x2A, encipheredText)
}

private fun decryptString(printAlfabeticIndex:Int,encipheredText:CharArray) : String{
    encipheredText.forEachIndexed { index, _ ->
        val key = when(index%7){
            6->0x77
            5->0x54
            4->0x29
            3->0x29
            2->0x77
            1->0x12
            else->0x42
        }
        encipheredText[index] = (encipheredText[index].code xor (printAlfabeticIndex xor key)).toChar()
    }
    return String(encipheredText).intern()
}
