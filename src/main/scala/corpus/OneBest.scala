package corpus

/** The best path of a decoding, as its arcs in time order. */
case class OneBest(arcs: Seq[Arc]) {
  /** A new Event for each arc that filter keeps. */
  def events(filter: Arc => Boolean): Seq[Event] = arcs.filter(filter).map(_.event)
}
