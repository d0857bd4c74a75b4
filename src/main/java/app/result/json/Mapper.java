/*
 * One-way conversion from In to Out, one value per call.
 */
package app.result.json;

public interface Mapper<In, Out> {

  Out map(In value);

}
