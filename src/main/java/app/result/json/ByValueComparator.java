/*
 * Orders JobResult items by sort key using Kotlin compareValues, which ranks null keys first;
 * other items throw ClassCastException.
 */
package app.result.json;

import java.util.Comparator;

import app.measure.callback.JobResult;
import kotlin.comparisons.ComparisonsKt;

public final class ByValueComparator<T> implements Comparator<T> {

  @Override
  public final int compare(T a, T b) {
    Comparable first = ((JobResult) a).getSortKey();
    Comparable second = ((JobResult) b).getSortKey();
    return ComparisonsKt.compareValues(first, second);
  }
}
