package corpus

/** Letter-to-sound rules: the phones of a word that no dictionary holds. */
trait LTS {
  def apply(word: String): List[String]
}

/** English letters and common letter pairs read one phone each (ARPAbet phones), other characters dropped. */
class EnglishLTS extends LTS {
  val pairs = Map("th" -> "th", "sh" -> "sh", "ch" -> "ch", "ng" -> "ng", "ph" -> "f", "ck" -> "k", "ee" -> "iy", "oo" -> "uw", "ou" -> "aw", "ai" -> "ey")
  val letters = Map('a' -> "ae", 'b' -> "b", 'c' -> "k", 'd' -> "d", 'e' -> "eh", 'f' -> "f", 'g' -> "g", 'h' -> "hh", 'i' -> "ih",
    'j' -> "jh", 'k' -> "k", 'l' -> "l", 'm' -> "m", 'n' -> "n", 'o' -> "aa", 'p' -> "p", 'q' -> "k", 'r' -> "r", 's' -> "s",
    't' -> "t", 'u' -> "ah", 'v' -> "v", 'w' -> "w", 'x' -> "k", 'y' -> "y", 'z' -> "z")

  def apply(word: String): List[String] = {
    val w = word.toLowerCase
    if (w.isEmpty) Nil
    else if (w.length > 1 && pairs.isDefinedAt(w.take(2))) pairs(w.take(2)) :: apply(w.drop(2))
    else letters.get(w.head).toList ::: apply(w.tail)
  }
}
