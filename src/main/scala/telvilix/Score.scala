package telvilix

/** A score; scalar gives it on a scale of 0 to 1, and toString writes what its reader reads back. */
trait Score {
  def scalar: Double
}

class FloatScore(val v: Float) extends Score {
  def scalar = v
  override def toString = v.toString
}

/**
 * The recogniser's score hscore, the acoustic match sscore and the recogniser's scores of each
 * event by kind ("phones", "words").
 */
class HSEScore(val hscore: Float, val sscore: Float, val escores: Map[String, Map[String, Float]]) extends Score {
  /** The recogniser's score, as the exercise history graphs it */
  def scalar = hscore
  override def toString = (hscore :: sscore :: (for ((k, m) <- escores.toList; (l, s) <- m) yield k + ":" + l + ":" + s)).mkString(" ")
}

object HSEScore {
  val EmptyHSEScore = new HSEScore(0f, 0f, Map("phones" -> Map(), "words" -> Map()))

  def apply(s: String): HSEScore = {
    val h :: ss :: events = s.trim.split("\\s+").toList
    val es = events.map(_.split(":")).groupBy(_(0)).mapValues(_.map(e => e(1) -> e(2).toFloat).toMap)
    new HSEScore(h.toFloat, ss.toFloat, EmptyHSEScore.escores ++ es)
  }
}

object Score {
  val hseScore: String => HSEScore = HSEScore(_)
  val fScore: String => FloatScore = s => new FloatScore(s.trim.toFloat)
}
