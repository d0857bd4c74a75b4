/*
 * Declares the reverse conversion, turning an Out value back into In.
 */
package app.result.json;

public interface InverseConverter<In, Out> {

  In convertBack(Out value);

}
