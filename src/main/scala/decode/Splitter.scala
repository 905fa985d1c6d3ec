/*
 * Cuts each file's audio into chunks of speech. Frame energies one shift apart are measured in dB
 * against the loudest frame. Loud frames less than min-silence apart are joined into runs, and
 * each run, padded by half that gap, becomes a Chunk with its start in seconds.
 */
package decode

import Utils._
import fe._

/** Reads each file and cuts its audio at silences of at least min-silence seconds. */
class Splitter extends ParallelProcessM[String, FEInfo, Chunk] {
  params("min-silence") = Arg(0.3f, "Shortest silence (seconds) that splits a file")
  params("threshold") = Arg(-35f, "Level (dB below the loudest 10 ms) under which audio is silence")

  def split(x: Array[Float], info: FEInfo): Seq[(Int, Int)] = {
    val hop = math.round(info.shift * info.srate)
    val energy = x.grouped(hop).map(b => b.map(s => s * s.toDouble).sum / b.length).toArray
    // Empty or all-zero audio gives no chunks.
    if (energy.isEmpty || energy.max <= 0) return Nil
    val (top, threshold) = (energy.max, params("threshold").f)
    val loud = energy.map(e => 10 * math.log10(math.max(e, 1e-10) / top) > threshold)
    val gap = math.round(params("min-silence").f / info.shift)
    val pad = gap / 2
    // runs of loud frames, joined across gaps shorter than min-silence, padded on both sides
    val runs = loud.indices.filter(loud).foldLeft(List[(Int, Int)]()) {
      // With 10 ms frames and min-silence 0.3, gap is 30 and pad 15: loud frames 10 and 35 join
      // into (10, 36), which pads to frames 0 to 51.
      case ((s, e) :: more, t) if t - e < gap => (s, t + 1) :: more
      case (acc, t) => (t, t + 1) :: acc
    }.reverse
    runs.map { case (s, e) => (math.max(0, s - pad) * hop, math.min(x.length, (e + pad) * hop)) }
  }

  def startM(q: JobQueue, in: Iterable[String], inputIdx: Int, meta: FEInfo): Unit = {}
  def collectorM(q: JobQueue, in: Iterable[String], inputIdx: Int, meta: FEInfo) =
    Vector(meta -> in.toList.flatMap { fn =>
      val x = Cepstra.read(fn)
      split(x, meta).map { case (s, e) => Chunk(fn, s / meta.srate, x.slice(s, e)) }
    })
}
