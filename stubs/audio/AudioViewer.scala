package audio

import java.awt.{BorderLayout, Color, Graphics}
import java.io._
import javax.sound.sampled._
import javax.swing.{JButton, JComponent, JPanel}

/**
 * Stands in for the outside audio library's viewer: opens a WAV or raw (16-bit little-endian mono)
 * file and draws the rows of its view descriptor (label, "waveform" or "transcript", visible,
 * weight, and for a transcript its file of "start end label" lines in seconds and its colour).
 * The microphone is a device: recording reads the WAV file named by the system property audio.mic
 * into recTmpf, then fires the property change "recorded".
 */
class AudioViewer(fn: String, record: Boolean, private var rows: Array[Array[String]], formatAsker: AudioViewer.AudioFormatRequester) extends JPanel(new BorderLayout) {
  val format: AudioFormat = formatAsker.getFormat
  val recTmpf: File = File.createTempFile("recording", ".raw")
  recTmpf.deleteOnExit()
  private var samples = Array[Short]()
  private var transcripts = Map[String, Seq[(Float, Float, String)]]()
  private var recorded = false
  private val saved = collection.mutable.Set[String]()

  val view = new JComponent {
    override def paintComponent(g: Graphics): Unit = paintRows(g, getWidth, getHeight)
  }
  add(view, BorderLayout.CENTER)
  if (record) {
    val button = new JButton("Record")
    button.addActionListener(new java.awt.event.ActionListener { def actionPerformed(e: java.awt.event.ActionEvent) = AudioViewer.this.record() })
    add(button, BorderLayout.NORTH)
  }
  if (fn != null) open(fn)

  def viewDescriptor: Array[Array[String]] = rows
  def viewDescriptor_=(d: Array[Array[String]]): Unit = rows = d

  /** Reads the audio of file f and the transcript files of the descriptor. */
  def open(f: String): Unit = {
    samples = AudioViewer.read(f, format)
    transcripts = rows.filter(r => r(1) == "transcript" && r.length > 4 && new File(r(4)).exists).map { r =>
      r(4) -> scala.io.Source.fromFile(r(4), "UTF8").getLines.map(_.trim.split("\\s+")).collect {
        case Array(s, e, label, _*) => (s.toFloat, e.toFloat, label)
      }.toList
    }.toMap
    repaint()
  }

  def seconds: Float = samples.length / format.getSampleRate

  /** Whether a recording was made ("" ) or saved as file f. */
  def isRecorded(f: String): Boolean = if (f == "") recorded else saved(f)

  /** Records from the device: the WAV file that audio.mic names. */
  def record(): Unit = {
    val mic = System.getProperty("audio.mic")
    require(mic != null && new File(mic).exists, "ERROR: no recording device: set audio.mic to a WAV file")
    samples = AudioViewer.read(mic, format)
    save(recTmpf.getPath, "raw")
    recorded = true
    open(recTmpf.getPath)
    firePropertyChange("recorded", false, true)
  }

  /** Writes the audio as "wav" or as "raw" 16-bit little-endian samples. */
  def save(f: String, kind: String): Unit = {
    val bytes = samples.flatMap(s => Array(s.toByte, (s >> 8).toByte))
    if (kind == "wav") {
      val fmt = new AudioFormat(format.getSampleRate, 16, 1, true, false)
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), fmt, samples.length), AudioFileFormat.Type.WAVE, new File(f))
    } else { val out = new FileOutputStream(f); try out.write(bytes) finally out.close() }
    if (recorded) saved += f
  }

  private def paintRows(g: Graphics, w: Int, h: Int): Unit = {
    val shown = rows.filter(r => r(2) == "true" && (r(1) == "waveform" || r(1) == "transcript"))
    val total = shown.map(_(3).toFloat).sum
    var y = 0
    for (r <- shown) {
      val rh = (h * r(3).toFloat / total).toInt
      g.setColor(Color.GRAY)
      g.drawString(r(0), 2, y + 12)
      if (r(1) == "waveform" && samples.nonEmpty) {
        g.setColor(new Color(0, 100, 0))
        for (x <- 0 until w) {
          val seg = samples.slice(x * samples.length / w, math.max((x + 1) * samples.length / w, x * samples.length / w + 1))
          g.drawLine(x, y + rh / 2 - seg.max * rh / 65536, x, y + rh / 2 - seg.min * rh / 65536)
        }
      } else if (r(1) == "transcript" && seconds > 0) {
        g.setColor(if (r.length > 5) Color.decode(r(5)) else Color.WHITE)
        g.fillRect(0, y, w, rh)
        g.setColor(Color.BLACK)
        for ((s, e, label) <- transcripts.getOrElse(r(4), Nil)) {
          val (x0, x1) = ((s / seconds * w).toInt, (e / seconds * w).toInt)
          g.drawRect(x0, y, x1 - x0, rh - 1)
          g.drawString(label, x0 + 2, y + rh - 2)
        }
      }
      y += rh
    }
  }
}

object AudioViewer {
  trait AudioFormatRequester { def getFormat: AudioFormat }

  val defaultFormat = new AudioFormat(16000f, 16, 1, true, false)

  /** The samples of a WAV file, converted to format, or of a raw file taken as being in it. */
  def read(f: String, format: AudioFormat): Array[Short] = {
    val in = if (f.toLowerCase.endsWith(".wav")) AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(f)))
             else new BufferedInputStream(new FileInputStream(f))
    val b = try org.apache.commons.io.IOUtils.toByteArray(in) finally in.close()
    Array.tabulate(b.length / 2)(i => ((b(2 * i + 1) << 8) | (b(2 * i) & 0xff)).toShort)
  }
}
