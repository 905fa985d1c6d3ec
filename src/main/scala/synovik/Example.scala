package synovik

import scala.swing._
import java.io.File

/**
 * The widgets the telvilix program doesn't show: each Next scores the loudness of the next half
 * second of a recording (under a ProgressMonitor) onto a CTimeLine and a BarGroup; Save and
 * Restore keep the scores in a file chosen in a file dialog. Arguments: a WAV file and an image.
 */
object Example extends SimpleSwingApplication {
  var wav = "examples/decode/a.wav"
  var image = "examples/image.png"
  lazy val samples = audio.AudioViewer.read(wav, audio.AudioViewer.defaultFormat)
  val scores = collection.mutable.ArrayBuffer[Double]()
  val timeline = new CTimeLine(identity)
  val bars = new BorderPanel

  /** Loudness of the i-th half second, in dB above 40 dB under full scale (0 to 100). */
  def loudness(i: Int) = {
    val part = samples.slice(i * 8000, (i + 1) * 8000)
    val db = if (part.isEmpty) -100.0 else 10 * math.log10(math.max(part.map(s => s * s.toDouble).sum / part.length, 1) / (32768.0 * 32768))
    math.max(0, math.min(100, 100 + db * 2.5))
  }

  def show(s: Seq[Double]) {
    scores.clear(); scores ++= s
    timeline.clear; s.foreach(timeline += _)
    bars.layout(new BarGroup("Loudness", identity, s.zipWithIndex.map { case (v, i) => (i * 0.5 + "s", v.toFloat) }: _*)) = BorderPanel.Position.Center
    bars.revalidate(); bars.repaint()
  }

  lazy val toolbar = new ToolBar with SaveRestore with NextPrev {
    lazy val saveButton: Button = new Button(Action("Save") { doSave })
    lazy val restoreButton: Button = new Button(Action("Restore") { doRestore })
    lazy val prevButton: Button = new Button(Action("Prev") { goPrev })
    lazy val nextButton: Button = new Button(Action("Next") { goNext })
    def doSave: Unit = withSaveDialog("Save scores", homeDir, FileChooser.SelectionMode.FilesOnly, this) { f =>
      val out = new java.io.PrintWriter(f); scores.foreach(out.println); out.close() }
    def doRestore: Unit = withOpenDialog("Restore scores", homeDir, FileChooser.SelectionMode.FilesOnly, this) { f =>
      show(scala.io.Source.fromFile(f).getLines.map(_.toDouble).toList) }
    def goNext: Unit = show(scores :+ ProgressMonitor("Scoring", "Measuring loudness", this) { loudness(scores.length) })
    def goPrev: Unit = show(scores.dropRight(1))
  }

  override def main(args: Array[String]) {
    if (args.length > 0) wav = args(0)
    if (args.length > 1) image = args(1)
    super.main(args)
  }

  def top = new MainFrame {
    title = "synovik widgets"
    show(Nil)
    contents = new BorderPanel {
      layout(toolbar) = BorderPanel.Position.North
      layout(new GridPanel(2, 2) {
        contents += new ImagePanel(new File(image).toURI.toURL)
        contents += bars
        contents += timeline
        contents += new AudioViewer(wav, true, "Recording")
      }) = BorderPanel.Position.Center
    }
    size = new Dimension(900, 600)
  }
}
