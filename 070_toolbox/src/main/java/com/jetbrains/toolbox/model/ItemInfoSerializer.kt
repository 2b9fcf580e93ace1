/*
 * Writes and reads ProductDescriptor2 values through a 19-element descriptor whose names come from
 * decodedStrings, filled once by decodeStrings when the object initializes. serialize gets an
 * output from the encoder and leaves element writing to ProductDescriptor2.write. deserialize
 * either reads every element in index order or loops over the indices the decoder reports,
 * recording each one as a bit in a mask passed to the constructor. The positions in a(), the order
 * of the descriptor's a(...) calls and the indices in deserialize must stay aligned.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.HN
import c.b.d.In

/**
 * Serializer for [ProductDescriptor2].
 */
object ItemInfoSerializer : HL<ProductDescriptor2> {
  /**
   * This is declared before descriptor because object properties initialize in textual order, so
   * the descriptor reads an array that is already filled.
   */
  private val decodedStrings: Array<String> = decodeStrings()

  /**
   * The 19 passed to H7 matches the 19 a(...) calls below. Each call's position becomes that
   * element's index, so index 0 is named by decodedStrings[7] and index 18 by decodedStrings[19].
   */
  override val descriptor: GD = H7(decodedStrings[18], this, 19).apply {
    a(decodedStrings[7], false)
    a(decodedStrings[14], false)
    a(decodedStrings[16], true)
    a(decodedStrings[0], true)
    a(decodedStrings[17], true)
    a(decodedStrings[15], true)
    a(decodedStrings[10], true)
    a(decodedStrings[5], true)
    a(decodedStrings[1], true)
    a(decodedStrings[8], false)
    a(decodedStrings[13], false)
    a(decodedStrings[21], false)
    a(decodedStrings[2], false)
    a(decodedStrings[3], true)
    a(decodedStrings[11], true)
    a(decodedStrings[20], true)
    a(decodedStrings[12], false)
    a(decodedStrings[6], true)
    a(decodedStrings[19], true)
  }

  override fun serialize(encoder: Hh, value: ProductDescriptor2) {
    val fd = descriptor
    val output: Hd = encoder.b(fd)
    ProductDescriptor2.write(value, output, fd)
    output.a(fd)
  }

  /**
   * Entry k is the serializer for element k: index 2 carries Label2, index 4 an Int, 10
   * ProductOrder, 12 ServiceEntry and 16 AccountStateSerializer. The Gz.a-wrapped entries are the
   * same indices that deserialize reads with input.b and casts to nullable types.
   */
  override fun a(): Array<Gl<*>> {
    val stringSerializer = In.b
    val labelSerializer = Gz.a<Label2>(LabelSerializer2)
    val intSerializer = HN.b
    return arrayOf<Gl<*>>(
        stringSerializer,
        stringSerializer,
        labelSerializer,
        stringSerializer,
        intSerializer,
        stringSerializer,
        stringSerializer,
        stringSerializer,
        stringSerializer,
        stringSerializer,
        ProductOrderSerializer,
        stringSerializer,
        ServiceEntrySerializer,
        Gz.a<Payload2>(PayloadSerializer3),
        Gz.a<LicenseInfo>(LicenseInfoSerializer),
        Gz.a<FormField>(EntryDataSerializer),
        AccountStateSerializer,
        Gz.a<ProductInfo>(ProductInfoSerializer),
        Gz.a<Extras>(ExtrasSerializer)
    )
  }


  override fun b(): Array<Gl<*>> {
    return HM.a(this)
  }

  override fun deserialize(decoder: Hf): ProductDescriptor2 {
    val descriptor = this.descriptor // target descriptor to decode into
    var i = 0 // mask of decoded fields
    var str: String? = null
    var str2: String? = null
    var label: Label2? = null
    var str3: String? = null
    var intValue = 0
    var str4: String? = null
    var str5: String? = null
    var str6: String? = null
    var str7: String? = null
    var str8: String? = null
    var productOrder: ProductOrder? = null
    var str9: String? = null
    var serviceEntry: ServiceEntry? = null
    var payload2: Payload2? = null
    var licenseInfo: LicenseInfo? = null
    var formField: FormField? = null
    var itemAction: ItemAction? = null
    var productInfo: ProductInfo? = null
    var extras: Extras? = null
    val input = decoder.e(descriptor)
    // When input.b() is true, every element is read directly in index order, and the mask becomes
    // Int.MAX_VALUE so each of the 19 low bits counts as present.
    if (input.b()) {
      str = input.i(descriptor, 0)
      str2 = input.i(descriptor, 1)
      label = input.b(descriptor, 2, LabelSerializer2) as Label2?
      str3 = input.i(descriptor, 3)
      intValue = input.e(descriptor, 4)
      str4 = input.i(descriptor, 5)
      str5 = input.i(descriptor, 6)
      str6 = input.i(descriptor, 7)
      str7 = input.i(descriptor, 8)
      str8 = input.i(descriptor, 9)
      productOrder = input.a(descriptor, 10, ProductOrderSerializer) as ProductOrder
      str9 = input.i(descriptor, 11)
      serviceEntry = input.a(descriptor, 12, ServiceEntrySerializer) as ServiceEntry
      payload2 = input.b(descriptor, 13, PayloadSerializer3) as Payload2?
      licenseInfo = input.b(descriptor, 14, LicenseInfoSerializer) as LicenseInfo?
      formField = input.b(descriptor, 15, EntryDataSerializer) as FormField?
      itemAction = input.a(descriptor, 16, AccountStateSerializer) as ItemAction
      productInfo = input.b(descriptor, 17, ProductInfoSerializer) as ProductInfo?
      extras = input.b(descriptor, 18, ExtrasSerializer) as Extras?
      i = Int.MAX_VALUE
    } else {
      // Each pass asks the decoder for the next element index. -1 ends the loop, any index above
      // 18 throws bo, and index n sets bit 1 shl n; for example, index 10 sets 1024 and index 18
      // sets 262144.
      while (true) {
        val fd = input.b(descriptor)
        when (fd) {
          -1 -> break
          0 -> {
            str = input.i(descriptor, 0)
            i = i or 1
          }
          1 -> {
            str2 = input.i(descriptor, 1)
            i = i or 2
          }
          2 -> {
            // The value already held is passed as the last argument, so a repeated index hands its
            // earlier result to the element serializer.
            label = input.b(descriptor, 2, LabelSerializer2, label) as Label2?
            i = i or 4
          }
          3 -> {
            str3 = input.i(descriptor, 3)
            i = i or 8
          }
          4 -> {
            intValue = input.e(descriptor, 4)
            i = i or 16
          }
          5 -> {
            str4 = input.i(descriptor, 5)
            i = i or 32
          }
          6 -> {
            str5 = input.i(descriptor, 6)
            i = i or 64
          }
          7 -> {
            str6 = input.i(descriptor, 7)
            i = i or 128
          }
          8 -> {
            str7 = input.i(descriptor, 8)
            i = i or 256
          }
          9 -> {
            str8 = input.i(descriptor, 9)
            i = i or 512
          }
          10 -> {
            productOrder = input.a(descriptor, 10, ProductOrderSerializer, productOrder) as ProductOrder
            i = i or 1024
          }
          11 -> {
            str9 = input.i(descriptor, 11)
            i = i or 2048
          }
          12 -> {
            serviceEntry = input.a(descriptor, 12, ServiceEntrySerializer, serviceEntry) as ServiceEntry
            i = i or 4096
          }
          13 -> {
            payload2 = input.b(descriptor, 13, PayloadSerializer3, payload2) as Payload2?
            i = i or 8192
          }
          14 -> {
            licenseInfo = input.b(descriptor, 14, LicenseInfoSerializer, licenseInfo) as LicenseInfo?
            i = i or 16384
          }
          15 -> {
            formField = input.b(descriptor, 15, EntryDataSerializer, formField) as FormField?
            i = 32768 or i
          }
          16 -> {
            itemAction = input.a(descriptor, 16, AccountStateSerializer, itemAction) as ItemAction
            i = 65536 or i
          }
          17 -> {
            productInfo = input.b(descriptor, 17, ProductInfoSerializer, productInfo) as ProductInfo?
            i = 131072 or i
          }
          18 -> {
            extras = input.b(descriptor, 18, ExtrasSerializer, extras) as Extras?
            i = 262144 or i
          }
          else -> throw bo(fd)
        }
      }
    }
    // This is called on both paths, after all elements are consumed and before the result is
    // built.
    input.a(descriptor)
    // The mask comes first, so bits left clear mark elements the loop never saw, whose locals are
    // still null or 0. The final argument is always null.
    return ProductDescriptor2(
        i,
        str,
        str2,
        label,
        str3,
        intValue,
        str4,
        str5,
        str6,
        str7,
        str8,
        productOrder,
        str9,
        serviceEntry,
        payload2,
        licenseInfo,
        formField,
        itemAction,
        productInfo,
        extras,
        null
    )
  }

  /**
   * Only arrays shorter than two characters get this extra XOR with 0x37, which is applied before
   * unscramble.
   */
  private fun toXorChars(string: String): CharArray {
    val groupModelStr = string.toCharArray()
    if (groupModelStr.size < 2) {
      groupModelStr[0] = (groupModelStr[0].code xor 0x37).toChar()
    }
    return groupModelStr
  }

  private fun unscramble(length: Int, info: CharArray): String {
    for (i in info.indices) {
      // The mask cycles with index mod 7 through seven entries. Indices 5 and 6 share 55, so
      // positions 5, 6, 12 and 13 get the same key.
      val c = if (i % 7 == 0) 122.toChar() else if (i % 7 == 1) 53.toChar()
      else if (i % 7 == 2) 68.toChar() else if (i % 7 == 3) 8.toChar() else if (i % 7 == 4) 124.toChar()
      else if (i % 7 == 5) 55.toChar() else 55.toChar()
      // The key is the length argument xor the mask, so with length 103 at index 0 the key is 103
      // xor 122 = 29.
      info[i] = (info[i].code xor (length xor c.code)).toChar()
    }
    return (String(info)).intern()
  }

  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    // Both blocks write into one 23-slot array through the shared counter i2, so the second block
    // continues where the first stopped.
    val arr2 = arrayOfNulls<String>(23)
    var i2 = 0
    // first block, decoded with key 103
    var str = ""
    var length = str.length
    var i3 = 11
    var i4 = -1
    while (true) {
      i4 += 1
      // Each segment is i3 characters starting at i4. After copying, i4 moves to the character
      // just past the segment, and that character's code becomes the next segment's length. For
      // example, with i3 = 11 the segment spans 0 to 11, the length is read at 11, and the next
      // segment starts at 12.
      val copied = str.substring(i4, i4 + i3)
      arr2[i2] = unscramble(103, toXorChars(copied))
      i2 += 1
      i4 += i3
      if (i4 >= length) {
        break
      }
      i3 = str[i4].code
    }
    // second block, decoded with key 81
    str = ""
    length = str.length
    // The second block starts with a first segment length of 5 and resets i4, so scanning begins
    // again at 0.
    i3 = 5
    i4 = -1
    while (true) {
      i4 += 1
      val copied = str.substring(i4, i4 + i3)
      arr2[i2] = unscramble(81, toXorChars(copied))
      i2 += 1
      i4 += i3
      if (i4 >= length) {
        break
      }
      i3 = str[i4].code
    }
    return arr2 as Array<String>
  }
}
