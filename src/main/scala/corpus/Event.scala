package corpus

/** A timed event of a transcript or a search hit: start and end in seconds, score p, and its label. */
class Event(var start: Float, var end: Float, var p: Float, val label: String = "") {
  /** Whether o can follow this event in a chain of overlapping n-gram hits: it starts within it. */
  def compat(o: Event): Boolean = o.start >= start && o.start <= end

  override def toString = "%s %.2f %.2f %.3f".format(label, start, end, p)
}
