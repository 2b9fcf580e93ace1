/*
 * Converts PairData values to and from an encoded form with two string fields, name at index 0 and
 * description at index 1. The init block fills a local string table, and entries 1, 3 and 5 of it
 * go into the descriptor before it is stored. serialize hands the writing to PairData.write.
 * deserialize collects fields by index into a bitmask and passes it to the PairData bitmask
 * constructor, which requires the name and uses the default description when none was read.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

object PairDataSerializer : HJ<PairData> {

    override val descriptor: GB

    // decodes the string table, then builds the descriptor from it
    init {
        val strings = Array(6) {""}
        var rt = ""
        var st=rt.length
        var ptr=0
        var c=7.toChar()
        var si=-1
        di@ while (true) {
            var ds=71
            si++
            var si1=si+ c.code
            var dt=rt.substring(si,si1)
            var sib=-1
            // Each chunk is decoded with ds combined with a value that repeats every seven
            // positions, then interned and stored at strings[ptr].
            while (true) {
                val cs=dt.toCharArray()
                if(cs.size<2) cs[0]=(cs[0].code xor 108).toChar()
                for (i in cs.indices) {
                    var c1=cs[i]
                    val iu=when(i%7){
                        0->5
                        1->125
                        2->62
                        3->3
                        4->44
                        5->119
                        else->108
                    }
                    c1=(c1.code xor (ds xor iu)).toChar()
                    cs[i]=c1
                }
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
                ds=75
                si++
                si1 = si+c.code
                dt=rt.substring(si,si1)
                sib=0
            }
        }
        // The two v.a calls that follow use field order, name and then description, passing false
        // for the first and true for the second.
        val v=H5(strings[1],PairDataSerializer,2)
        v.a(strings[3],false)
        v.a(strings[5],true)
        descriptor=v
    }

    override fun a(): Array<Gj<*>> {
        // Holds two entries, one for each of the indices 0 and 1 that deserialize reads.
        return arrayOf(Il.b,Il.b)
    }



    override fun serialize(encoder: Hf, value: PairData) {
        val desc=descriptor
        val output=encoder.b(desc)
        PairData.write(value,output,desc)
        output.a(desc)
    }

    override fun deserialize(decoder: Hd): PairData {
        val ac=AppDescriptor.key
        val key=ac
        val desc=descriptor
        var fl:Int
        var nm:String?
        var ds:String? = null
        run {
            var seen = 0
            var name : String? = null
            val  input=decoder.e(desc)
            // On this path both fields are read at once, and seen becomes Int.MAX_VALUE, so the
            // constructor treats both as present; when key is non-null the method returns
            // immediately.
            if(input.b()) {
                name = input.i(desc, 0)
                ds = input.i(desc, 1)

                seen = Int.MAX_VALUE
                if (key != null) {
                    input.a(desc)
                    return PairData(seen, name, ds, null)
                }
            }
            loop@ while(true){
                // An index of -1 ends the loop, and any index other than 0, 1 or -1 throws bo.
                when(val index=input.b(desc)){
                    0->{
                        name = input.i(desc, 0)
                        seen = seen or 1
                        // When key is non-null only the name is taken here and the loop asks for
                        // the next index; when key is null, control falls through and reads the
                        // description too.
                        if (key != null) continue
                    }
                    // Index 1 does no work of its own and falls through to the shared description
                    // read below.
                    1->{
                    }
                    -1-> break@loop
                    else -> throw bo(index)
                }
                // Reached for index 0 when key is null and for index 1. Example with a null key:
                // index 0 reads the name and sets bit 1, then this line reads the description and
                // sets bit 2, so seen becomes 3 and the loop ends after a single index.
                ds = input.i(desc, 1)
                seen = seen or 2
                if (key == null) break@loop
            }
            // This call comes before both return paths, before any PairData is built.
            input.a(desc)
            fl=seen
            nm=name
        }
        return PairData(fl, nm, ds, null)
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }
}
