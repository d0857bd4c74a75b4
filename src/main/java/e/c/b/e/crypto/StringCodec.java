/*
 * Declares conversion of a string to bytes and of bytes back to a string.
 */
package e.c.b.e.crypto;

public interface StringCodec {

  byte[] encode(String value);

  String decode(byte[] bytes);
}
