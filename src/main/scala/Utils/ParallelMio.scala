package Utils

/**  Trait for parallel jobs whose inputs are paired with meta data.
  */

trait ParallelMio[X, M, Y] {
  def startM(q: JobQueue, in: Iterable[X], inputIdx: Int, meta : M): Unit// Called with the input and input index to run this process
  def collectorM(q: JobQueue, in: Iterable[X], inputIdx: Int, meta: M): Vector[(M, Iterable[Y])]

  /**
   * Each aggregate entry is (meta, input); inputIdx must lie within aggregate, or Vector apply
   * throws.
   */
  def collectM(q: JobQueue, aggregate: Vector[(M, Iterable[X])], inputIdx: Int): Vector[(M, Iterable[Y])] =
    collectorM(q,
      aggregate(inputIdx)._2,
      inputIdx,
      aggregate(inputIdx)._1)// Collects the input at inputIdx together with its meta data

}
