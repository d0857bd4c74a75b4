/*
 * Joins Mapper and InverseConverter so one type converts In to Out and back.
 */
package app.result.json;

public interface EntityMapper<In, Out> extends Mapper<In, Out>,
    InverseConverter<In, Out> {

  @Override
  In convertBack(Out value);

}
