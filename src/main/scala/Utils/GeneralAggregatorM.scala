/*
 * Metadata-carrying form of the aggregator, where each input set travels as a (meta, items) pair.
 * startM does nothing and collectorM returns null. collectM returns combineM's output only for
 * inputIdx 0 and null otherwise.
 */
package Utils

abstract class GeneralAggregatorM[T, M, W]() extends ParallelProcessM[T, M, W]() {

  def startM(q: JobQueue, in: Iterable[T], inputIdx: Int, meta: M) = {}

  def combineM(q: JobQueue, aggregate: Vector[(M, Iterable[T])]): Vector[(M, Iterable[W])]

  // everything is combined once, on the first input set
  override def collectM(q:JobQueue,aggregate: Vector[(M, Iterable[T])],inputIdx:Int) =
    if (inputIdx == 0) combineM(q, aggregate) else null

  def collectorM(q: JobQueue, in: Iterable[T], inputIdx: Int, meta: M): Vector[(M, Iterable[W])] = null

}
