/*
 * Aggregator base whose collect runs the abstract combine over all input sets and returns that
 * result only when inputIdx is 0.
 */
package Utils

abstract class GeneralAggregator[T, W]() extends ParallelProcess[T, W]() {

  def start(q: JobQueue, in: Iterable[T], inputIdx: Int) = {}

  def combine(q: JobQueue, aggregate: Vector[Iterable[T]]): Vector[Iterable[W]]

  // everything is combined once, on the first input set
  override def collect(q:JobQueue,aggregate: Vector[Iterable[T]],inputIdx:Int) =
    // Every other input index yields null.
    if (inputIdx == 0) combine(q, aggregate) else null

  def collector(q: JobQueue, in: Iterable[T], inputIdx: Int): Vector[Iterable[W]] = null

}
