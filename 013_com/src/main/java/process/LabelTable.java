/*
 * Reads a string label from field offset 4 of a Zyg table. Its static methods start a one-slot
 * table on a ZJ0 builder, set slot 0 and finish the table.
 */
package process;

import com.Zb.Za.ZJ0;
import com.Zb.Za.Zyg;

import kotlin.Zd7;

public final class LabelTable extends Zyg {
  
  public String getLabel() {
    int o = Zb(4);
    try {
      // A zero offset means the field is absent, so the method returns null.
      return o != 0 ? Za(o + Zf) : null;
    }
    catch (Zd7 t) {
      throw passThrough(t);
    }
  }
  
  public static void startObject(ZJ0 builder) {
    builder.Zb(1); }
  
  
  public static void addOffset(ZJ0 builder, int offset) {
    builder.Za(0, offset, 0);
  }
  public static int endTable(ZJ0 builder) {
    return builder.Zd(); }
  private static Zd7 passThrough(Zd7 exc) {
    return exc;
  }
}
