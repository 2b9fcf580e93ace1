/*
 * A one-method contract: implementers receive the string passed to copy.
 */
package components

public interface CopyToClipboardScope {
  public fun copy(value: String)
}
