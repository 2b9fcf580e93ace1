/*
 * Static helpers that start a two-slot table on a ZJ0 builder, put int values in slots 0 and 1,
 * and finish the table, returning the result of Zd.
 */
package process;

import com.Zb.Za.ZJ0;
import com.Zb.Za.Zyg;

public final class ValueBuilder extends Zyg {
  
  public static void startObject(ZJ0 builder) {
    builder.Zb(2); }
  
  
  public static void addNumber(ZJ0 builder, int number) {
    builder.Za(0, number, 0);
  }
  public static void addCount(ZJ0 builder, int count) {
    builder.Za(1, count, 0);
  }
  public static int endTable(ZJ0 builder) {
    return builder.Zd(); }
}
