/*
 * Formats an unsigned byte as two lowercase hex digits, so 10u becomes "0a" and 255u becomes "ff".
 */
package app.core

object HexByteFormatter : (UByte) -> String by { it.toString(16).padStart(2, '0') }
