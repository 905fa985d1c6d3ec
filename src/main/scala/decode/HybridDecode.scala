package decode

import Utils._
import corpus._
import fe._

/**
 * The best path through the network's phone scores, in a loop of the dictionary's words: each
 * phone lasts one frame or more, each word costs word-penalty and each further phone of a word
 * phone-penalty. Gives one DecoderOutput a file.
 */
class HybridDecode extends ParallelProcessM[Feats, FEInfo, DecoderOutput] {
  params("dictionary") = Arg("models/decode.dict", "Pronunciation dictionary (HTK format) of the words to decode")
  params("word-penalty") = Arg(5f, "Score taken off for each word")
  params("phone-penalty") = Arg(3f, "Score taken off for each phone after the first of a word")

  lazy val dict = new HTKDictionary(params("dictionary"))

  /** The arcs of the best path over scores(frame)(phone), phones named by labels, frames shift seconds apart. */
  def bestPath(scores: Array[Array[Float]], labels: Seq[String], shift: Float): Seq[Arc] = {
    // one state for each phone of each pronunciation
    val states = for ((w, prons) <- dict.prons.toVector; pron <- prons; (ph, i) <- pron.zipWithIndex)
      yield (w, ph, i == 0, i == pron.length - 1, labels.indexOf(ph))
    states.find(_._5 < 0).foreach(s => throw new IllegalArgumentException("ERROR: the network has no phone " + s._2 + " of word " + s._1))
    val n = states.length
    val (penalty, phonePenalty) = (params("word-penalty").f, params("phone-penalty").f)
    var delta = Array.tabulate(n)(s => if (states(s)._3) scores(0)(states(s)._5) - penalty else Float.NegativeInfinity)
    val back = Array.ofDim[Int](scores.length, n)
    val ends = (0 until n).filter(states(_)._4)
    for (t <- 1 until scores.length) {
      val bestEnd = ends.maxBy(delta)
      delta = Array.tabulate(n) { s =>
        val from = (s, delta(s)) +: (if (states(s)._3) Seq((bestEnd, delta(bestEnd) - penalty)) else Seq((s - 1, delta(s - 1) - phonePenalty)))
        val (b, d) = from.maxBy(_._2)
        back(t)(s) = b
        d + scores(t)(states(s)._5)
      }
    }
    val path = new Array[Int](scores.length)
    path(scores.length - 1) = ends.maxBy(delta)
    for (t <- scores.length - 1 until 0 by -1) path(t - 1) = back(t)(path(t))
    // a run of frames in one state is a phone; a word runs from a start state to the next start
    def arcs(kind: String, starts: Int => Boolean, label: Int => String) = {
      val bounds = (0 until scores.length).filter(starts) :+ scores.length
      bounds.sliding(2).collect { case Seq(s, e) =>
        Arc(label(path(s)), kind, s * shift, e * shift, (s until e).map(t => scores(t)(states(path(t))._5)).sum / (e - s))
      }.toList
    }
    val phones = arcs("phone", t => t == 0 || path(t) != path(t - 1), states(_)._2)
    val words = arcs("word", t => t == 0 || (path(t) != path(t - 1) && states(path(t))._3), states(_)._1.toUpperCase)
    (words ++ phones).sortBy(a => (a.start, a.kind))
  }

  def startM(q: JobQueue, in: Iterable[Feats], inputIdx: Int, meta: FEInfo): Unit = {}
  def collectorM(q: JobQueue, in: Iterable[Feats], inputIdx: Int, meta: FEInfo) =
    Vector(meta -> in.toList.groupBy(_.fn).toList.sortBy(_._1).map { case (fn, feats) =>
      DecoderOutput(fn, feats.filter(_.frames.nonEmpty).map(f => DecodedSegment(f.start, OneBest(bestPath(f.frames, f.labels, meta.shift)))))
    })
}
