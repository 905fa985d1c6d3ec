package Utils

trait Parallel extends ParallelM{
  def start(q: JobQueue, in: Iterable[Any], inputIdx: Int): Unit// Called with the input and input index to run this process
  def collector(q: JobQueue, in: Iterable[Any], inputIdx: Int): Vector[Iterable[Any]]

  def collect(q: JobQueue, aggregate: Vector[Iterable[Any]], inputIdx: Int): Vector[Iterable[Any]] =
    collector(q, aggregate(inputIdx), inputIdx) // Collects the input at inputIdx

  /**
   * The meta data is ignored here.
   */
  def startM(q: JobQueue, in: Iterable[Any], inputIdx: Int, meta: Any): Unit =
    start(q, in, inputIdx)// Called with the input and input index to run this process

  def collectorM(q: JobQueue, in: Iterable[Any], inputIdx: Int, meta: Any):
  Vector[Any] = null

  def collectM(q: JobQueue, aggregate: Vector[(Any, Iterable[Any])],
               inputIdx: Int): Vector[Any] = {
    val r:Vector[Iterable[Any]] = collect(q,
      aggregate.map(_._2),
      inputIdx)// Collects without the meta data, then pairs each result with it
    val m = aggregate(inputIdx)._1
    // A null from collector is passed on as null instead of being mapped.
    if(null == r)
      null
    else
      // Every result shares the one meta taken from entry inputIdx.
      r.map(d=>(m,d))
  }


}
