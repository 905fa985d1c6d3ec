package fe

import Utils._

/** A processor that maps each item of a slice on its own, knowing the slice's FEInfo. */
abstract class Stage[X, Y] extends ParallelProcessM[X, FEInfo, Y] {
  def doit(x: X, info: FEInfo): Y

  def startM(q: JobQueue, in: Iterable[X], inputIdx: Int, meta: FEInfo): Unit = {}
  def collectorM(q: JobQueue, in: Iterable[X], inputIdx: Int, meta: FEInfo): Vector[(FEInfo, Iterable[Y])] =
    Vector(meta -> in.map(doit(_, meta)).toList)
}
