package asr

import java.io.PrintWriter

/**
 * Stands in for the speech recogniser, an engine that is not rebuilt here: it spreads the
 * transcript's phones evenly over the speech in the recording (frames within 35 dB of the loudest)
 * and scores each phone by the share of its frames that hold speech, times how near the speech's
 * length is to 80 ms a phone. Writes BASE.words.lab and BASE.phones.lab ("start end label score").
 */
object Recognizer {
  def align(x: Array[Float], srate: Float, words: Seq[(String, Seq[String])], base: String): Seq[(String, Seq[(String, Float, Float, Float)])] = {
    val hop = math.round(0.01f * srate)
    val energy = x.grouped(hop).map(b => b.map(s => s * s.toDouble).sum / b.length).toArray
    val top = if (energy.isEmpty) 1e-10 else math.max(energy.max, 1e-10)
    val loud = energy.map(e => 10 * math.log10(math.max(e, 1e-10) / top) > -35)
    val (first, last) = (loud.indexOf(true), loud.lastIndexOf(true) + 1)
    val (s, e) = if (first < 0) (0, energy.length) else (first, last)
    val n = math.max(1, words.map(_._2.length).sum)
    val pace = math.exp(-math.abs(math.log(math.max(e - s, 1) / (8.0 * n)))).toFloat
    var i = 0
    val aligned = words.map { case (w, phones) => w -> phones.map { p =>
      val (a, b) = (s + (e - s) * i / n, math.max(s + (e - s) * (i + 1) / n, s + (e - s) * i / n + 1))
      i += 1
      (p, a * 0.01f, b * 0.01f, (a until b).count(t => t < loud.length && loud(t)).toFloat / (b - a) * pace)
    } }
    def write(fn: String, lines: Seq[(Float, Float, String, Float)]) = {
      val out = new PrintWriter(fn, "UTF8")
      try lines.foreach { case (a, b, l, sc) => out.println("%.2f %.2f %s %.3f".format(a, b, l, sc)) } finally out.close()
    }
    write(base + ".phones.lab", aligned.flatMap(_._2.map { case (p, a, b, sc) => (a, b, p, sc) }))
    write(base + ".words.lab", aligned.filter(_._2.nonEmpty).map { case (w, ps) => (ps.head._2, ps.last._3, w, ps.map(_._4).sum / ps.length) })
    aligned
  }
}
