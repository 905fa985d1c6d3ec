package corpus

/** An arc of a decoding's best path: a word or a phone, from start to end seconds, with its score. */
case class Arc(label: String, kind: String, start: Float, end: Float, score: Float) {
  def event = new Event(start, end, score, label)
}
