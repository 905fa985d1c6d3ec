import scala.swing._
import scala.swing.Swing._
import java.io.File
import java.net.URL
import java.awt.{ Graphics, Graphics2D, Color, Toolkit, RenderingHints, Font }
import java.awt.{ BasicStroke }
import javax.swing.filechooser.{ FileNameExtensionFilter, FileSystemView }
import scala.collection.mutable.ArrayBuffer

import scala.actors.Futures._

package synovik {

/** A general color map class
  * Only provides one method at the moment: a conversion function from scalar
  * values in the range 0..1 to colors
  */
case class ColorMap(map: Array[Array[Float]]) {
  /** Convert a value in the range [0,1] to a color, with optional alpha value
    */
  def v2c(v: Double, alpha: Int = 255) = {
    // Interpolates between rows idx and idx+1, so map needs at least two rows. A negative v, or a
    // v of at least (length-1)/(length-2), indexes past the array. With the 16-row rybmap, v=0.25
    // gives nf=3.5, halfway between (255,128,0) and (255,192,0), which is (255,160,0).
    val nf = v * (map.length - 2).toFloat
    val idx: Int = math.floor(nf).toInt
    val color = Array(0, 0, 0)
    for (cc <- 0 until 3)
      color(cc) = math.round((map(idx + 1)(cc) - map(idx)(cc)) * (nf - idx.toFloat).toFloat + map(idx)(cc))
    new Color(color(0), color(1), color(2), alpha)
  }
}
}

package object synovik {
  def shortcutKeyMask = Toolkit.getDefaultToolkit.getMenuShortcutKeyMask
  def homeDir = FileSystemView.getFileSystemView.getHomeDirectory.getAbsolutePath

  def fileDialog(dialogTitle: String, dir: String, mode: FileChooser.SelectionMode.Value,
                 fexts: String*): FileChooser = {
    new FileChooser(new File(dir)) {
      fileSelectionMode = mode
      // A null or empty title keeps the chooser's default title.
      if (dialogTitle != null && dialogTitle != "") title = dialogTitle
      if (fexts.length >= 1)
        // The first string is the filter's description and the rest are extensions. ("Audio",
        // "wav", "raw") shows "Audio" and accepts .wav and .raw. FileNameExtensionFilter rejects
        // an empty extension list, so exactly one string throws.
        fileFilter = new FileNameExtensionFilter(fexts(0), fexts.slice(1, fexts.length): _*)
    }
  }

  /** Execute a block for the selected file in a FileDialog */
  def withFileDialog(dir: String, mode: FileChooser.SelectionMode.Value,
                     parent: Component, open: Boolean,
                     fexts: String*)(block: File => Unit) {
    withFileDialog("", dir, mode, parent, open, fexts: _*)(block)
  }
  /** Execute a block for the selected file in a FileDialog.  Using this version,
    * you can specify a dialog title.
    */
  def withFileDialog(title: String,
                     dir: String, mode: FileChooser.SelectionMode.Value,
                     parent: Component, open: Boolean,
                     fexts: String*)(block: File => Unit) {
    val fc = fileDialog(title, dir, mode, fexts: _*)
    // block runs only on Approve; on cancel or error it is never called.
    if ((if (open) fc.showOpenDialog(parent) else fc.showSaveDialog(parent)) == FileChooser.Result.Approve)
      block(fc.selectedFile)
  }

  /** Execute a block for the selected file in a FileDialog, with multi-file
    * selection
    */
  def withMultiFileDialog(dir: String, mode: FileChooser.SelectionMode.Value,
                          parent: Component, open: Boolean,
                          fexts: String*)(block: Seq[File] => Unit) {
    withMultiFileDialog("", dir, mode, parent, open, fexts: _*)(block)
  }
  /** Execute a block for the selected file in a FileDialog.  Using this version,
    * you can specify a dialog title.  Allows selection of multiple files
    */
  def withMultiFileDialog(title: String,
                          dir: String, mode: FileChooser.SelectionMode.Value,
                          parent: Component, open: Boolean,
                          fexts: String*)(block: Seq[File] => Unit) {
    val fc = fileDialog(title, dir, mode, fexts: _*)
    fc.multiSelectionEnabled = true
    if ((if (open) fc.showOpenDialog(parent) else fc.showSaveDialog(parent))
      == FileChooser.Result.Approve)
      block(fc.selectedFiles)
  }

  /** Execute a block for an "open" file in a FileDialog. */
  def withOpenDialog(dir: String, mode: FileChooser.SelectionMode.Value,
                     parent: Component,
                     fexts: String*)(block: File => Unit) {
    withOpenDialog("", dir, mode, parent, fexts: _*)(block)
  }
  /** Execute a block for an "open" file in a FileDialog.  Using this version,
    * you can specify a dialog title.
    */
  def withOpenDialog(title: String, dir: String, mode: FileChooser.SelectionMode.Value,
                     parent: Component,
                     fexts: String*)(block: File => Unit) {
    withFileDialog(title, dir, mode, parent, true, fexts: _*)(block)
  }

  /** Execute a block for the "open" files in a FileDialog. */
  def withMultiOpenDialog(dir: String, mode: FileChooser.SelectionMode.Value,
                          parent: Component,
                          fexts: String*)(block: Seq[File] => Unit) {
    withMultiOpenDialog("", dir, mode, parent, fexts: _*)(block)
  }
  /** Execute a block for the "open" files in a FileDialog.  Using this version,
    * you can specify a dialog title.
    */
  def withMultiOpenDialog(title: String, dir: String, mode: FileChooser.SelectionMode.Value,
                          parent: Component,
                          fexts: String*)(block: Seq[File] => Unit) {
    withMultiFileDialog(title, dir, mode, parent, true, fexts: _*)(block)
  }

  /** Execute a block for a "save" file in a FileDialog. */
  def withSaveDialog(dir: String, mode: FileChooser.SelectionMode.Value,
                     parent: Component,
                     fexts: String*)(block: File => Unit) {
    withSaveDialog("", dir, mode, parent, fexts: _*)(block)
  }
  /** Execute a block for a "save" file in a FileDialog.  Using this version,
    * you can specify a dialog title.
    */
  def withSaveDialog(title: String, dir: String, mode: FileChooser.SelectionMode.Value,
                     parent: Component,
                     fexts: String*)(block: File => Unit) {
    withFileDialog(title, dir, mode, parent, false, fexts: _*)(block)
  }

  val rybmap: Array[Array[Float]] =
    Array(Array(255f, 0f, 0f), Array(255f, 32f, 0f), Array(255f, 64f, 0f),
      Array(255f, 128f, 0f), Array(255f, 192f, 0f), Array(255f, 255f, 0f),
      Array(192f, 255f, 0f), Array(128f, 255f, 0f), Array(64f, 255f, 0f),
      Array(32f, 255f, 0f), Array(32f, 255f, 0f), Array(32f, 255f, 0f),
      Array(32f, 255f, 0f), Array(0f, 255f, 0f), Array(0f, 255f, 0f),
      Array(0f, 255f, 0f))
}

package synovik {

/** A "bar group" is like a progress bar which shows a percentage value for
  * a collection of categories, except there are multiple bars: one for
  * each category.  Very useful for showing confidence values
  */
class BarGroup(title: String, tr: Double => Double, d: (String, Float)*) extends Component {
  override lazy val peer = new javax.swing.JPanel with java.awt.event.ComponentListener with SuperMixin {
    def componentResized(e: java.awt.event.ComponentEvent) { if (isVisible) repaint() }
    def componentHidden(e: java.awt.event.ComponentEvent) {}
    def componentMoved(e: java.awt.event.ComponentEvent) { if (isVisible) repaint() }
    def componentShown(e: java.awt.event.ComponentEvent) { if (isVisible) repaint() }

    override def paintComponent(gr: Graphics) {
      val g = gr.asInstanceOf[Graphics2D]
      val ins = getInsets
      val (xm, ym) = (getWidth, getHeight)
      val base = ins.left + 3
      val (width, height) = (xm - ins.right - ins.left - 6,
        ym - ins.bottom - ins.top)
      // Room for at least four rows is reserved, so one or two bars keep a normal height. The
      // remainder of the division is split around the rows: height 303 with 3 bars gives h=75 and
      // a 1 pixel top offset.
      val h = height / math.max(data.length, 4)
      val start = ins.top + (height - math.max(data.length, 4) * h) / 2
      val end = start + h * math.max(data.length, 4)
      def v2p(v: Double) = base + math.round((v / max) * width).toInt
      def loc(i: Int) = start + h * i

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g.setFont(new Font("Dialog", 0, 9))
      // Background color
      g.setColor(background)
      g.fillRect(base, ins.top, width, height)
      // Draw 100% line
      g.setColor(foreground)
      g.drawLine(base - 1, start, base - 1, end)
      g.drawLine(xm - ins.right - 3, start, xm - ins.right - 3, end)
      // Draw pass line
      g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 10f, Array(2f), 0f))
      g.drawLine(v2p(pass), start, v2p(pass), end)
      g.setStroke(new BasicStroke())
      // Draw the sort-ordered bars
      for ((((label, dv), i)) <- data.sortWith(_._2 > _._2).zipWithIndex) {
        // dv / max goes to v2c, so tr must keep scores within 0..100 or v2c indexes past the color
        // map. Alpha 145 leaves the bars partly translucent.
        g.setColor(map.v2c(dv / max, 145))
        g.fillRect(v2p(0), loc(i) + 1, v2p(dv) - v2p(0), h - 1)
        g.setColor(foreground)
        g.drawString(label, v2p(0) + 5, loc(i) + h / 2 + 5)
      }
    }
  }

  val map = new ColorMap(rybmap)
  val pass = 77.0
  val max = 100.0
  val min = 0.0
  /**
   * Scores pass through tr once, here; BarGroup has no method to add more later.
   */
  val data = ArrayBuffer[(String, Double)](d.map { case (label, score) => label -> tr(score) }: _*)

  background = new Color(215, 215, 200)
  foreground = new Color(110, 110, 110)
  preferredSize = (100, 300)
  border = Swing.TitledBorder(Swing.EtchedBorder(Swing.Lowered), title)
}

/** A confidence time line shows a bar for various confidence values
  * representing the hypotheses of a SPUI
  */
class CTimeLine(tr: Double => Double, d: Double*) extends Component {
  override lazy val peer = new javax.swing.JPanel with java.awt.event.ComponentListener with SuperMixin {
    def componentResized(e: java.awt.event.ComponentEvent) { if (isVisible) repaint() }
    def componentHidden(e: java.awt.event.ComponentEvent) {}
    def componentMoved(e: java.awt.event.ComponentEvent) { if (isVisible) repaint() }
    def componentShown(e: java.awt.event.ComponentEvent) { if (isVisible) repaint() }

    override def paintComponent(gr: Graphics) {
      val g = gr.asInstanceOf[Graphics2D]
      val ins = getInsets
      val (xm, ym) = (getWidth - ins.right, getHeight - ins.bottom)
      val base = ym
      val (width, height) = (xm, base - ins.top)
      // At least ten slots are reserved so early scores don't stretch across the whole width. Once
      // data has more entries than width has pixels, w is 0 and no bars are drawn.
      val w = width / math.max(data.length, 10)
      val start = (width - math.max(data.length, 10) * w) / 2
      val end = start + w * math.max(data.length, 10)
      // Values grow upward: with height 100, a score of 77 sits 77 pixels above base.
      def v2p(v: Double) = base - math.round((v / max) * height).toInt
      def loc(i: Int) = start + w * i

      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      // Background color
      g.setColor(background)
      g.fillRect(ins.left, ins.top, width, height)
      // Draw base line, max (100%) line
      g.setColor(foreground)
      g.drawLine(ins.left, base, xm, base)
      g.drawLine(ins.left, v2p(max), xm, v2p(max))
      // Draw pass line
      g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 10f, Array(2f), 0f))
      g.drawLine(ins.left, v2p(pass), xm, v2p(pass))
      // Draw the bars
      g.setStroke(new BasicStroke())
      for ((dv: Double, i) <- data.zipWithIndex) {
        g.setColor(map.v2c(dv / max, 145))
        g.fillRect(loc(i) + 1, v2p(dv), w - 1, v2p(0) - v2p(dv))
      }
    }
  }

  /** Add a new score to the time line */
  def +=(score: Double) { data += tr(score); repaint }
  /** Remove all scores from the time line */
  def clear() { data.clear; repaint }
  val map = new ColorMap(rybmap)
  val pass = 77.0
  val max = 100.0
  val min = 0.0
  /**
   * Constructor scores pass through tr here; += applies tr to each later score.
   */
  val data = ArrayBuffer[Double](d.map(tr): _*)

  background = new Color(215, 215, 200)
  foreground = new Color(110, 110, 110)
  preferredSize = (100, 125)
}

/** An image panel is just a widget that shows an image. */
class ImagePanel(u: URL, alt: String = "Empty Image") extends Component {
  override lazy val peer = new audio.ImagePanel(u, alt) with SuperMixin
  def url = peer.getImage
  def url_=(u: URL) { peer.setImage(u) }
  def altText = peer.getText
  def altText_=(a: String) { peer.setText(a) }
}

/** Just like the swing toolbar, but with a +=. */
class ToolBar() extends Component {
  override lazy val peer = new javax.swing.JToolBar() with SuperMixin
  peer.setFloatable(false)
  peer.setRollover(true)
  peer.setBackground(new Color(220, 255, 220))
  peer.setBorder(Swing.EtchedBorder)
  def +=(c: Component) = peer.add(c.peer)
  def addSeparator = peer.addSeparator
}

object ToolBar {
  /**
   * Components are added in argument order.
   */
  def apply(elts: Component*) = new ToolBar() { for (e <- elts) +=(e) }
}

class AudioViewer(var fn: String, record: Boolean = false, title: String = "",
                  baseConfig: Array[Array[String]] = Array(Array("Waveform", "waveform", "true", "1.0"), Array("Spectrogram", "spectrogram", "false", "1.0")),
                  var transcripts: Seq[(String, String, Float)] = ArrayBuffer(),
                  formatAsker: audio.AudioViewer.AudioFormatRequester = new audio.AudioViewer.AudioFormatRequester {
                    def getFormat = audio.AudioViewer.defaultFormat
                  }) extends Component {
  /**
   * Being lazy, peer is built from config, including the constructor's transcripts, on first use.
   */
  override lazy val peer = new audio.AudioViewer(fn, record, config, formatAsker) with SuperMixin
  def format = peer.format
  def hasRecording = peer.isRecorded("") || fn != null
  def save(outfn: String, t: String = "raw") = peer.save(outfn, t)
  def config = baseConfig ++ transcripts.zipWithIndex.map {
    case ((label, file, weight), idx) =>
      // each further transcript is drawn in a darker shade of grey
      val shade = (255 - idx * 48 max 0).toByte
      // The shade goes through toByte, and %02x prints a Byte as unsigned. idx 0..5 give ff, cf,
      // 9f, 6f, 3f and 0f; from idx 6 on it stays at 00, black.
      Array(label, "transcript", "true", weight.toString, file, "0x%02x%02x%02x".format(shade, shade, shade))
  }

  def openWithTranscriptFiles(newFilename: String, transcripts: Seq[(String, String)]) {
    // fn is set first because addTranscriptFiles reopens fn when useTemp is false; the new file
    // shows only its own transcripts.
    fn = newFilename
    this.transcripts = Nil
    addTranscriptFiles(transcripts, false)
  }

  /**
   * Appends to the existing transcripts rather than replacing them. useTemp reopens the
   * recording's temp file instead of fn.
   */
  def addTranscriptFiles(trans: Seq[(String, String)], useTemp: Boolean, weight: Float = 0.035f) {
    this.transcripts = this.transcripts ++ trans.map { case (label, file) => (label, file, weight) }
    // The descriptor must be set before open so the reopened file shows the new transcript list.
    peer.viewDescriptor = config
    peer.open(if (useTemp) peer.recTmpf.getPath else fn)
    this.revalidate
    this.repaint
  }

  if (title != "")
    border = Swing.TitledBorder(Swing.EtchedBorder(Swing.Lowered), title)
}

/** A simple class that does a form layout for a set of labels/components */
class FormPanel(form: (Label, Component, Reactions.Reaction)*) extends GridBagPanel {
  import GridBagPanel._
  /**
   * One Constraints object is reused for every row. GridBagLayout clones constraints when a
   * component is added, so later changes leave earlier rows in place.
   */
  val c = new Constraints()
  c.fill = Fill.Both
  c.weightx = 1.0
  c.weighty = 0.01
  c.gridx = 0
  c.gridy = 0

  /** Add a label and a component, with an optional reaction and weight */
  def add(label: Label, comp: Component, react: Reactions.Reaction = null, weight: Double = 0.01) {
    // The label takes column 0 with 5% of the spare width and the component takes column 1 with
    // 95%. weight sets this row's share of spare height.
    c.weighty = weight
    c.gridx = 0
    c.weightx = 0.05
    layout(label) = c
    c.gridx = 1
    c.weightx = 0.95
    layout(comp) = c
    // The next add lands on the following row.
    c.gridy += 1
    listenTo(comp)
    // Reactions collect on the panel, so each one sees events from every component listened to.
    if (react != null) reactions += react
  }

  for ((label, comp, react) <- form) add(label, comp, react)
}

/**
 * The trait body runs before the concrete class body, so saveButton and restoreButton must already
 * be set by then, for example as a lazy val or an early definition. A plain val in the subclass is
 * still null when += runs.
 */
trait SaveRestore extends ToolBar {
  val saveButton: Button
  val restoreButton: Button

  def doSave
  def doRestore

  // *** Buttons
  peer.addSeparator
  this += saveButton
  this += restoreButton

}

/**
 * As in SaveRestore, prevButton and nextButton must be available before the concrete class body
 * runs, or += receives null.
 */
trait NextPrev extends ToolBar {
  val prevButton: Button
  val nextButton: Button

  def goNext
  def goPrev

  this += prevButton
  this += nextButton
  peer.addSeparator
}

/** A progress monitor is a modal dialog with an indeterminate progress bar
  * that stays up while the given block runs in the background, and
  * returns the block's result.
  */
object ProgressMonitor {
  def apply[T](name: String, desc: String, parent: UIElement = null)(block: => T): T = {
    val dialog: Dialog = new Dialog() {
      title = name
      modal = true
      peer.setLocationRelativeTo(if (parent == null) null else parent.peer)
      contents = new BoxPanel(Orientation.Vertical) {
        contents += new Label(desc)
        contents += new ProgressBar { indeterminate = true }
      }
    }
    // Off the event thread the dialog is shown through it too, queued ahead of the hide.
    val onEDT = javax.swing.SwingUtilities.isEventDispatchThread
    if (!onEDT) Swing.onEDT { dialog.visible = true }
    val running = future {
      val res = scala.util.Try(block)
      Swing.onEDT { dialog.visible = false }
      res
    }
    // The dialog is modal, so on the event thread this call blocks until the future hides it; the
    // hide goes through the event thread, so it is queued into the modal loop even when the block
    // ends first. apply() then returns the block's result, or throws what the block threw. The
    // block runs off the calling thread.
    if (onEDT) dialog.visible = true
    running.apply().get
  }
}
}
