/*
 * Tests the decoder on synthetic WAVs built from tones, differenced noise and silence. One test
 * decodes a list through the email driver and checks words, phone times, printed output and the
 * mail a local SMTP server receives. The others check segment splitting and a missing file,
 * transcript layering by segment start, MFCC, normalisation and FFT values, and best-path search
 * against phone penalties.
 */
package decode

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import javax.sound.sampled.{AudioFileFormat, AudioFormat, AudioInputStream, AudioSystem}
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.junit.Test
import org.junit.Assert._
import Utils._
import corpus._
import fe._

class DecodeTest {
  val dir = Files.createTempDirectory("decode").toString
  val sr = 16000
  /**
   * A 220 Hz tone plus half its 440 Hz harmonic, peak about 4500, inside 16-bit range.
   */
  def tone(s: Double) = Array.tabulate((sr * s).toInt)(i => 3000 * (math.sin(2 * math.Pi * 220 * i / sr) + 0.5 * math.sin(2 * math.Pi * 440 * i / sr)))
  /**
   * Differences of seeded Gaussian samples give repeatable noise weighted toward high frequencies;
   * one extra sample keeps the length at sr * s.
   */
  def noise(s: Double) = { val r = new scala.util.Random(1); val n = Array.fill((sr * s).toInt + 1)(r.nextGaussian); Array.tabulate(n.length - 1)(i => 2000 * (n(i + 1) - n(i))) }
  def sil(s: Double) = Array.fill((sr * s).toInt)(0.0)
  def wav(fn: String, x: Array[Double]*): String = {
    // Each sample becomes two bytes, low byte first, matching the signed little-endian 16-bit mono
    // format below.
    val bytes = x.flatten.flatMap { v => val s = v.toInt; Array(s.toByte, (s >> 8).toByte) }.toArray
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(sr, 16, 1, true, false), bytes.length / 2), AudioFileFormat.Type.WAVE, new File(dir, fn))
    fn
  }
  def list(files: String*) = { val f = dir / "test.list"; Files.write(new File(f).toPath, files.mkString("\n").getBytes); f }
  def words(o: DecoderOutput) = o.segments.flatMap(_.onebest.events(wordsOnly)).map(_.label).filter(_ != "SIL")

  @Test def edriverDecodesAndMailsTheResults(): Unit = {
    // a.wav holds three tones, the first two split by 0.3 s of noise and the last after 0.6 s of
    // silence. b.wav is noise between short silences.
    val test = list(wav("a.wav", sil(0.3), tone(0.4), noise(0.3), tone(0.4), sil(0.6), tone(0.5), sil(0.3)), wav("b.wav", sil(0.2), noise(0.4), sil(0.2)))
    // Port 0 lets GreenMail take a free port, read back for the driver's options.
    val mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"))
    mail.start()
    val out = new java.io.ByteArrayOutputStream
    try {
      Console.withOut(out)(edriver.main(Array("--prefix", dir, "--decode", test, "--workdir", dir / "work", "--name", "tones", "--desc", "two files",
        "--email", "me@localhost", "--smtp-host", "127.0.0.1", "--smtp-port", mail.getSmtp.getPort.toString)))
      val (info, outs) = edriver.run(Array())
      assertEquals(16000f, info.srate, 0f)
      assertEquals(List(List("ASA", "AH"), List("SH")), outs.toList.map(words).map(_.take(2)))
      val phones = outs.head.segments.flatMap(s => s.onebest.events(phonesOnly).map(e => (e.label, e.start + s.start)))
      // Times are rounded to tenths. After 0.3 s of silence the first tone gives aa at 0.3, the
      // noise gives s at 0.7, and the second tone gives aa at 1.0.
      assertEquals(List(("aa", 0.3f), ("s", 0.7f), ("aa", 1.0f)), phones.filter(_._1 != "sil").take(3).map { case (l, t) => (l, math.round(t * 10) / 10f) })
      assertTrue(out.toString, out.toString.contains("a:\n  words: SIL") && out.toString.contains("b:\n"))
      val msg = mail.getReceivedMessages
      assertEquals(1, msg.length)
      assertTrue(msg(0).getSubject.contains("tones"))
      val body = com.icegreen.greenmail.util.GreenMailUtil.getBody(msg(0))
      assertTrue(body, body.contains("Description: two files") && body.contains("words: SIL"))
    } finally mail.stop()
    // a silence of min-silence splits, a shorter one does not
    assertEquals(List(2, 1), List(0.3, 0.29).map(g => new Splitter().split((tone(0.4) ++ sil(g) ++ tone(0.4)).map(_.toFloat), FEInfo(sr)).length))
    // Every listed file must exist, and the error names the full missing path.
    try { edriver.ep(Array("--prefix", dir, "--decode", list("a.wav", "gone.wav"))); fail() }
    catch { case e: IllegalArgumentException => assertTrue(e.getMessage, e.getMessage.contains("names a missing file: " + (dir / "gone.wav"))) }
  }

  @Test def layerTranscriptShiftsBySegmentStart(): Unit = {
    def seg(start: Float, arcs: Arc*) = DecodedSegment(start, OneBest(arcs))
    val out = DecoderOutput("x/u1.wav", Seq(seg(0f, Arc("AH", "word", 0f, 0.5f, -1f), Arc("aa", "phone", 0f, 0.5f, -1f)),
                                             seg(2f, Arc("SH", "word", 0.1f, 0.3f, -1f), Arc("s", "phone", 0.1f, 0.3f, -1f))))
    val layers = layerTranscript(Seq(out))("u1")
    // Arc times are relative to their segment, so SH at 0.1 in a segment starting at 2 lands at
    // 2.1.
    assertEquals(List(("AH", 0f, 0.5f), ("SH", 2.1f, 2.3f)), layers("words").toList.map(e => (e.label, e.start, e.end)))
    assertEquals(List("aa", "s"), layers("phones").toList.map(_.label))
    // Layering leaves the decoder output's own arcs unshifted.
    assertEquals(0.1f, out.segments(1).onebest.arcs.head.start, 0f)
  }

  @Test def cepstraAndNormalisation(): Unit = {
    val info = FEInfo(sr)
    val x = tone(0.1).map(_.toFloat)
    val (a, b) = (Cepstra.mfcc(x, info), Cepstra.mfcc(x.map(_ * 10), info))
    // With a 400-sample window and 160-sample step, 1600 samples give 1 + 1200 / 160 = 8 frames.
    assertEquals(1 + (x.length - 400) / 160, a.length)
    for (t <- a.indices) {
      // Scaling samples by 10 raises c0 by 26 · 2 · ln 10 (about 119.7) and leaves c1 to c12
      // unchanged within 0.01.
      assertEquals(26 * 2 * math.log(10), b(t)(0) - a(t)(0), 1e-2)
      for (c <- 1 until 13) assertEquals(a(t)(c), b(t)(c), 1e-2)
    }
    assertTrue(a(3)(1) > 0 && Cepstra.mfcc(noise(0.1).map(_.toFloat), info)(3)(1) < 0)
    val n = Cepstra.cmvn(Array(Array(1f, 5f), Array(3f, 5f)))
    // Each column is normalised on its own: (1, 3) becomes (-1, 1), and a constant column becomes
    // (0, 0).
    assertEquals(List(-1f, 1f, 0f, 0f), n.map(_(0)).toList ++ n.map(_(1)).toList)
    val re = Array(1.0, 0, 0, 0); val im = new Array[Double](4)
    Cepstra.fft(re, im)
    // A unit impulse transforms to a flat real spectrum.
    assertEquals(List(1.0, 1.0, 1.0, 1.0), re.toList)
  }

  @Test def bestPathWeighsScoresAgainstPenalties(): Unit = {
    val hd = new HybridDecode
    val labels = Seq("sil", "aa", "s")
    def frames(p: String*) = p.map(ph => labels.map(l => if (l == ph) -0.1f else -3f).toArray).toArray
    def words(a: Seq[Arc]) = a.filter(wordsOnly).map(w => (w.label, math.round(w.start * 100), math.round(w.end * 100)))
    // Frames are 0.01 s, so two sil frames give SIL from 0 to 2 hundredths and aa aa s s s aa aa
    // gives ASA from 2 to 9.
    assertEquals(List(("SIL", 0, 2), ("ASA", 2, 9)), words(hd.bestPath(frames("sil", "sil", "aa", "aa", "s", "s", "s", "aa", "aa"), labels, 0.01f)))
    // a one-frame s is not worth two phone penalties
    assertEquals(List("AH"), words(hd.bestPath(frames("aa", "aa", "s", "aa", "aa"), labels, 0.01f)).map(_._1))
    hd.params("phone-penalty").set("0")
    // With no phone penalty the one-frame s is kept and the word becomes ASA.
    assertEquals(List("ASA"), words(hd.bestPath(frames("aa", "aa", "s", "aa", "aa"), labels, 0.01f)).map(_._1))
    // A label set missing a phone the search needs is refused, naming that phone.
    try { hd.bestPath(frames("aa"), Seq("sil", "aa"), 0.01f); fail() }
    catch { case e: IllegalArgumentException => assertTrue(e.getMessage.contains("no phone s")) }
  }
}
