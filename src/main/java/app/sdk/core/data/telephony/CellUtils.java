/*
 * Final class in the telephony package with no members declared.
 */
package app.sdk.core.data.telephony;

public final class CellUtils {
}
