package kws

import Utils._

/** Recall and precision of one search: hits among the returned results and the relevant utterances. */
case class Totals(hits: Int, returned: Int, relevant: Int) {
  def recall: Float = if (relevant == 0) 0f else hits.toFloat / relevant
  def precision: Float = if (returned == 0) 0f else hits.toFloat / returned
  override def toString = "recall = %.3f (%d of %d), precision = %.3f (%d of %d)".format(recall, hits, relevant, precision, hits, returned)
}

/** The words of each utterance of a transcript file: "utt word word ...", one utterance a line. */
class WordIndex(fn: String) {
  val utts: Map[String, Set[String]] =
    if (fn == "") Map() else new EagerFileLines[String](fn).map(_.trim.split("\\s+").toList).collect {
      case utt :: words => utt -> words.map(_.toLowerCase).toSet
    }.toMap

  /** For each result, 1 if its utterance holds the word, else 0; and the search's totals. */
  def score(word: String, results: List[String]): (List[Int], Totals) = {
    val scores = results.map(u => if (utts.get(u).exists(_ contains word.toLowerCase)) 1 else 0)
    scores -> Totals(scores.sum, results.length, utts.values.count(_ contains word.toLowerCase))
  }
}

object WordIndex {
  def apply(fn: String) = new WordIndex(fn)
}
