/*
 * Checks the synovik widgets by their visible results: a colour map's values at chosen points, a
 * progress monitor that gives back its block's value or error on and off the event thread, an
 * image panel with no image, and an audio viewer that records from the file named by audio.mic,
 * adds transcript rows, paints, saves as WAV and raw, and reopens with new transcripts.
 */
package synovik

import java.io.File
import java.nio.file.Files
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.sound.sampled.AudioSystem
import org.junit.Test
import org.junit.Assert._

class SynovikTest {
  @Test def colorMapInterpolatesRows(): Unit = {
    // The optional second argument of v2c is expected back as the colour's alpha, and the two ends
    // give pure red and pure green.
    val m = ColorMap(rybmap)
    assertEquals(new java.awt.Color(255, 160, 0, 145), m.v2c(0.25, 145))
    assertEquals(new java.awt.Color(255, 0, 0), m.v2c(0))
    assertEquals(new java.awt.Color(0, 255, 0), m.v2c(1))
  }

  /**
   * The timeout stops the run if a progress dialog is never hidden and blocks the thread for good.
   */
  @Test(timeout = 30000) def progressTimeLineAndImageShowWhatTheyAreGiven(): Unit = {
    var repainted = false
    // Overriding repaint turns any repaint of the time line into a flag that the assertion further
    // down reads.
    val t = new CTimeLine(identity) { override def repaint() { repainted = true } }
    t.clear()
    // a block that ends before the modal dialog is shown must still hide it
    var got = List[Int]()
    // onEDTWait runs each call on the event thread and waits for it, and prepending each returned
    // value gives 20 down to 1, so every call must return its block's value.
    for (i <- 1 to 20) swing.Swing.onEDTWait { got ::= ProgressMonitor("t", "d", t)(i) }
    assertEquals((1 to 20).reverse.toList, got)
    // and off the event thread, with no parent; a failing block's error reaches the caller
    for (i <- 1 to 20) got ::= ProgressMonitor("t", "d")(i)
    assertEquals(20, got.head)
    // fail() throws an AssertionError, which the RuntimeException case does not catch, so the test
    // fails unless the block's own error comes out.
    try { ProgressMonitor("t", "d", t)(sys.error("no score")); fail() }
    catch { case e: RuntimeException => assertEquals("no score", e.getMessage) }
    assertTrue(repainted)
    assertEquals("Empty Image", new ImagePanel(new File("no such image.png").toURI.toURL).peer.getText)
  }

  @Test def audioViewerRecordsShowsTranscriptsAndSaves(): Unit = {
    val dir = Files.createTempDirectory("synovik").toFile
    val lab = new File(dir, "t.lab")
    Files.write(lab.toPath, "0.0 0.5 aa\n0.5 1.0 s\n".getBytes)
    System.setProperty("audio.mic", "examples/decode/a.wav")
    val v = new AudioViewer(null, true, "", transcripts = Seq(("Words", lab.getPath, 0.5f)))
    assertFalse(v.hasRecording)
    var fired = 0
    v.peer.addPropertyChangeListener(new PropertyChangeListener {
      def propertyChange(e: PropertyChangeEvent) = if (e.getPropertyName == "recorded") fired += 1
    })
    v.peer.record()
    assertEquals(1, fired)
    assertTrue(v.hasRecording)
    // The raw save below should then hold 16000 × 2.8 × 2 = 89600 bytes of 16-bit samples, within
    // 64 bytes for rounding of the length.
    assertEquals(2.8f, v.peer.seconds, 0.01f)
    v.addTranscriptFiles(Seq("Phones" -> lab.getPath), true)
    // The first two rows are skipped and only the transcript rows are compared; the row added by
    // addTranscriptFiles is expected with weight 0.035 and colour 0xcfcfcf.
    assertEquals(List(List("Words", "transcript", "true", "0.5", lab.getPath, "0xffffff"), List("Phones", "transcript", "true", "0.035", lab.getPath, "0xcfcfcf")),
      v.config.drop(2).map(_.toList).toList)
    v.peer.setSize(300, 200)
    v.peer.view.paint(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics)
    val (wav, raw) = (new File(dir, "r.wav"), new File(dir, "r.raw"))
    v.save(wav.getPath, "wav"); v.save(raw.getPath)
    assertEquals(16000 * 2.8 * 2, raw.length.toDouble, 64)
    val in = AudioSystem.getAudioInputStream(wav)
    // A 16-bit mono WAV has one frame per two raw bytes, so both saves must hold the same samples.
    assertEquals((16000f, raw.length / 2), (in.getFormat.getSampleRate, in.getFrameLength.toInt))
    assertTrue(v.peer.isRecorded(raw.getPath))
    // another recording opened with its transcripts shows only those
    v.openWithTranscriptFiles(raw.getPath, Seq("Phones" -> lab.getPath))
    assertEquals(List("Phones"), v.config.drop(2).map(_(0)).toList)
  }
}
