/*
 * Lays out named score gauges above two optional slots, "details" and "history". Setting either
 * slot rebuilds the whole box so the order stays fixed.
 */
package telvilix

import scala.swing._
import telvilix.widgets.ScoreDisplay

/** Score gauges by name, each with its explanation as tooltip, over the details and the history. */
class ScorePanel(gauges: (String, String, ScoreDisplay)*) extends BoxPanel(Orientation.Vertical) {
  private var parts = Map[String, Component]()

  private def place(name: String, c: Component): Unit = {
    parts += name -> c
    contents.clear()
    // Order is always gauges, then details, then history, skipping whichever slot is unset;
    // replacing a slot keeps its place.
    contents ++= gauges.map(_._3) ++ List("details", "history").flatMap(parts.get)
    revalidate(); repaint()
  }

  for ((_, tip, g) <- gauges) g.tooltip = tip
  contents ++= gauges.map(_._3)

  def update(name: String, score: Double): Unit = gauges.find(_._1 == name).foreach(_._3.score = score)

  def details = parts.getOrElse("details", null)
  def details_=(c: Component) = place("details", c)
  def history = parts.getOrElse("history", null)
  def history_=(c: Component) = place("history", c)
}
