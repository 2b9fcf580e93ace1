/*
 * Converts FlagHolder values to and from an encoded form with one boolean field at index 0. The
 * init block fills a local string table, and two of its entries are passed to H5 when the
 * descriptor is built. serialize hands the writing to FlagHolder.write between the encoder.b and
 * output.a calls on the descriptor. deserialize reads fields by index, records in a bitmask which
 * ones arrived, and passes that mask with the value to the FlagHolder constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK

object FlagHolderSerializer : HJ<FlagHolder> {

override val descriptor: GB

 // decodes the string table, then builds the descriptor from it
 init {
    val strings = Array(5) {""}
    var rt = ""
    var st=rt.length
    var ptr=0
    var c=7.toChar()
    var si=-1
    // Each pass takes the next c.code characters as one chunk, decodes it and stores it at
    // strings[ptr]; the character after a chunk gives the next chunk's length.
    di@ while (true) {
        var ds=109
        si++
        var si1=si+ c.code
        var dt=rt.substring(si,si1)
        var sib=-1
        while (true) {
            val cs=dt.toCharArray()
            // A one-character chunk gets one extra XOR before the per-position pass.
            if(cs.size<2) cs[0]=(cs[0].code xor 95).toChar()
            for (i in cs.indices) {
                var c1=cs[i]
                // The per-position value repeats every seven characters, so position 7 uses the
                // same value as position 0; it is combined with ds, which changes after the first
                // chunk.
                val iu=when(i%7){
                    0->33
                    1->64
                    2->28
                    3->72
                    4->96
                    5->4
                    else->95
                }
                c1=(c1.code xor (ds xor iu)).toChar()
                cs[i]=c1
            }
            // Interning makes equal decoded entries share one String instance.
            val dr=String(cs).intern()
            when(sib){
                0->{
                    strings[ptr]=dr
                    ptr++
                    si+=c.code
                    if(si<st){
                        c=rt[si]
                    } else{
                        break@di
                    }
                }
               else->{
                   strings[ptr]=dr
                   ptr++
                   si+=c.code
                   if(si<st){
                       c=rt[si]
                       continue@di
                   }
                   rt=""
                   st=rt.length
                   c=7.toChar()
                   si=-1
                }
            }
            ds=56
            si++
            si1 = si+c.code
            dt=rt.substring(si,si1)
            sib=0
        }
    }
    // The table must be complete before this point, because entries 4 and 2 are read here to build
    // descriptor.
    val v=H5(strings[4],FlagHolderSerializer,1)
    v.a(strings[2],true)
    descriptor=v
}

    override fun a(): Array<Gj<*>> {
        // Holds one entry, which matches the single field index that deserialize accepts.
        return arrayOf(HD.b)
    }



    override fun serialize(encoder: Hf, value: FlagHolder) {
        val desc=descriptor
        val output=encoder.b(desc)
        FlagHolder.write(value,output,desc)
        output.a(desc)
    }

    override fun deserialize( decoder: Hd): FlagHolder {
        // key only decides how far decoding goes: when it is non-null the method returns right
        // after the first read, and when it is null the loop stops after index 0.
        val ac=AppDescriptor.key
        val desc=descriptor
        val key=ac
        var fl:Int
        var spl:Boolean
        run {
            var seen = 0
            var flag = false
            val  input=decoder.e(desc)
            // When input.b() is true the flag is read straight from index 0, and seen becomes
            // Int.MAX_VALUE, which has every low bit set, so all fields count as present.
            if(input.b()) {
                flag = input.a(desc, 0)
                seen = Int.MAX_VALUE
                if (key != null) {
                    input.a(desc)
                    return FlagHolder(seen, flag, null)
                }
            }
            loop@ while(true){
                // Each index comes from input.b(desc): 0 carries the flag, -1 ends the loop, and
                // any other value throws bo with that index.
                when(val index=input.b(desc)){
                    0->{
                        flag = input.a(desc, 0)
                        // Bit 1 records that index 0 was read; for example, input giving 0 and
                        // then -1 leaves seen at 1 and flag at the value that was read.
                        seen = seen or 1
                        if (key == null) break@loop
                    }
                    -1-> break@loop
                    else->throw bo(index)
                }
            }
            // This call comes before both return paths, including the early return above.
            input.a(desc)
            fl=seen
            spl=flag
        }
        return FlagHolder(fl, spl, null)
    }
        override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }
}
