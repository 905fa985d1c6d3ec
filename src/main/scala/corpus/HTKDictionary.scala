package corpus

import Utils._

/**
 * A pronunciation dictionary in HTK format: "WORD [OUTSYM] [PROB] ph1 ph2 ...", one pronunciation
 * a line. Words are looked up without regard to case.
 */
class HTKDictionary(fn: String) {
  val prons = collection.mutable.LinkedHashMap[String, List[List[String]]]()

  for (line <- new EagerFileLines[String](fn); fields = line.trim.split("\\s+").toList if line.trim != "") {
    val phones = fields.tail.dropWhile(f => f.startsWith("[") || f.matches("[0-9.]+"))
    val w = fields.head.toLowerCase
    prons(w) = prons.getOrElse(w, Nil) :+ phones
  }

  def isDefinedAt(word: String) = prons isDefinedAt word.toLowerCase
  /** The pronunciations of word, first the first given. */
  def apply(word: String): List[List[String]] = prons(word.toLowerCase)

  /** The n-grams of the word's first pronunciation, each as its phones joined by a space. */
  def ngrams(word: String, n: Int): List[String] = apply(word).head.sliding(n).map(_.mkString(" ")).toList
}
