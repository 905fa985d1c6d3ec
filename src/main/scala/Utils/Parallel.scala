package Utils

trait Parallel[X, Y] extends ParallelM[X, Any, Y]{
  def start(q: JobQueue, in: Iterable[X], inputIdx: Int): Unit// Called with the input and input index to run this process
  def collector(q: JobQueue, in: Iterable[X], inputIdx: Int): Vector[Iterable[Y]]

  def collect(q: JobQueue, aggregate: Vector[Iterable[X]], inputIdx: Int): Vector[Iterable[Y]] =
    collector(q, aggregate(inputIdx), inputIdx) // Collects the input at inputIdx

  /**
   * The meta data is ignored here.
   */
  def startM(q: JobQueue, in: Iterable[X], inputIdx: Int, meta: Any): Unit =
    start(q, in, inputIdx)// Called with the input and input index to run this process

  def collectorM(q: JobQueue, in: Iterable[X], inputIdx: Int, meta: Any):
  Vector[(Any, Iterable[Y])] = null

  override def collectM(q: JobQueue, aggregate: Vector[(Any, Iterable[X])],
               inputIdx: Int): Vector[(Any, Iterable[Y])] = {
    val r:Vector[Iterable[Y]] = collect(q,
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
