/*
 * Wraps a steelseries gauge as a Scala Swing component that shows a score. The caller's function
 * turns each raw score into a gauge value, which is capped at the gauge maximum. The constructor
 * block gives every instance the same defaults: range 0 to 100, fixed sizes, orange, yellow and
 * green track colours, and a red section from 0 to 40. The subclasses swap in a horizontal bar or
 * a square radial gauge.
 */
package telvilix {
  package widgets {
    import scala.swing._
    import scala.swing.Swing._
    import eu.hansolo.steelseries.tools.{BackgroundColor, FrameDesign, FrameType, GaugeType, Section, LcdColor, Orientation}
    import eu.hansolo.steelseries.gauges.{AbstractGauge, Radial}

    class ScoreDisplay(bkg: BackgroundColor, tr: Double => Double) extends Component {

      import java.awt.Color

      /**
       * Because this is lazy, a subclass override is what the constructor block builds on its
       * first use of peer.
       */
      override lazy val peer: AbstractGauge with SuperMixin =
        new Radial with SuperMixin

      /**
       * For example, with tr multiplying by 100 and max 100, a score of 1.2 maps to 120 and is
       * shown as 100.
       */
      def score_=(sc: Double) = peer.setValue(if (tr(sc) > max) max else tr(sc))
      def score = peer.getValue

      def title = peer.getTitle
      def title_=(t: String) = peer.setTitle(t)

      def units = peer.getUnitString
      def units_=(t: String) = peer.setUnitString(t)

      def min = peer.getMinValue
      /**
       * The track start set here is replaced by the later setTrackStart(35).
       */
      def min_=(t: Double) = { peer.setMinValue(t); peer.setTrackStart(50) }

      def max = peer.getMaxValue
      /**
       * The track stop follows the maximum, so the green end lines up with the gauge top.
       */
      def max_=(t: Double) = { peer.setMaxValue(t); peer.setTrackStop(t) }

      {
        title = "overall score"
        units = "%"
        max = 100
        min = 0
        score = 0
        maximumSize = (170, 170)
        preferredSize = (90, 90)
        minimumSize = (90, 90)

        peer.setLedVisible(false)
        peer.setBackgroundColor(bkg)
        peer.setFrameDesign(FrameDesign.STEEL)

        peer.setTrackStart(35)
        peer.setTrackSection(55)

        peer.setTrackVisible(true)
        peer.setSectionsVisible(true)
        peer.setTrackStartColor(Color.ORANGE)
        peer.setTrackSectionColor(Color.YELLOW)
        peer.setTrackStopColor(Color.GREEN)
        peer.addSection(new Section(0, 40, Color.RED))
      }
    }

    class ScoreBar(bkg: BackgroundColor, tr: Double => Double) extends ScoreDisplay(bkg, tr) {

      override lazy val peer: eu.hansolo.steelseries.gauges.Linear with SuperMixin = new eu.hansolo.steelseries.gauges.Linear with SuperMixin

      peer.setFrameVisible(false)
      peer.setLcdVisible(false)
      peer.setTitleVisible(false)
      peer.setOrientation(Orientation.HORIZONTAL)
    }

    class ScoreGauge(bkg: BackgroundColor, tr: Double => Double) extends ScoreDisplay(bkg, tr) {

      override lazy val peer: eu.hansolo.steelseries.gauges.Radial with SuperMixin = new eu.hansolo.steelseries.gauges.Radial with SuperMixin
      peer.setGaugeType(GaugeType.TYPE4)

      peer.setFrameType(FrameType.SQUARE)
      peer.setFrameVisible(false)
      peer.setLcdColor(LcdColor.WHITE_LCD)
      peer.setLcdDecimals(2)
      peer.setDigitalFont(true)
    }
  }
}
