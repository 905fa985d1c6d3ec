package Utils

/**  Trait for parallel jobs whose inputs are paired with meta data.
  */

trait ParallelMio {
  def startM(q: JobQueue, in: Iterable[Any], inputIdx: Int, meta : Any): Unit// Called with the input and input index to run this process
  def collectorM(q: JobQueue, in: Iterable[Any], inputIdx: Int, meta: Any): Vector[Any]

  /**
   * Each aggregate entry is (meta, input); inputIdx must lie within aggregate, or Vector apply
   * throws.
   */
  def collectM(q: JobQueue, aggregate: Vector[(Any, Iterable[Any])], inputIdx: Int): Vector[Any] =
    collectorM(q,
      aggregate(inputIdx)._2,
      inputIdx,
      aggregate(inputIdx)._1)// Collects the input at inputIdx together with its meta data

}
