package telvilix.speech

import java.io.File
import javax.sound.sampled.AudioSystem
import org.apache.commons.io.FileUtils
import Utils._
import fe.{Cepstra, FEInfo}
import telvilix.dirs.Dirs

/**
 * A recording base.wav (with base.raw and its transcripts) in folder dir, which is read in
 * dirs.tmp. Its descriptor is "dir/base", followed by Audio.NotForScoring where it is left out
 * of scoring.
 */
class Audio(val dir: String, val base: String, val dirs: Dirs) {
  var notForScoring = false

  def path = dirs.tmp / dir / base
  def wavfn = path + ".wav"
  val extensions = Seq(".wav", ".raw", ".words.lab", ".phones.lab")

  lazy val samples = Cepstra.read(wavfn)
  lazy val srate = AudioSystem.getAudioFileFormat(new File(wavfn)).getFormat.getSampleRate
  def seconds = samples.length / srate
  lazy val feats = Cepstra.cmvn(Cepstra.mfcc(samples, FEInfo(srate)))

  /** The transcript files the recogniser wrote, by label. */
  def transcripts: Seq[(String, String)] = Seq("Words" -> (path + ".words.lab"), "Phones" -> (path + ".phones.lab")).filter(_._2.existe)

  /** A copy of the files as affix in folder fn of dir. */
  def copy(dir: String, fn: String, affix: String): Audio = {
    val a = new Audio(fn, affix, dirs.copy(tmp = dir))
    (dir / fn).mkdirs
    for (ext <- extensions if (path + ext).existe && (path + ext).getCanonicalPath != (a.path + ext).getCanonicalPath)
      FileUtils.copyFile(path + ext, a.path + ext)
    a.notForScoring = notForScoring
    a
  }

  def deleteOnExit = extensions.foreach(ext => (path + ext).deleteOnExit)

  override def toString = (dir / base) + (if (notForScoring) " " + Audio.NotForScoring else "")

  /** The recogniser's score of the transcript said in this recording, and its scores of each phone and word. */
  def hscore(transcript: String, params: ASRParameters): (Float, Map[String, Map[String, Float]]) = {
    val words = transcript.toLowerCase.split("\\s+").filter(_ != "").toList
    val prons = words.map(w => w -> (if (params.dictionary isDefinedAt w) params.dictionary(w).head else params.letterToSoundClass(w)))
    val aligned = asr.Recognizer.align(samples, srate, prons, path)
    val phones = aligned.flatMap(_._2).map(p => p._1 -> p._4)
    def mean(s: Seq[(String, Float)]) = s.groupBy(_._1).mapValues(l => l.map(_._2).sum / l.size).toMap
    (if (phones.isEmpty) 0f else phones.map(_._2).sum / phones.length,
     Map("phones" -> mean(phones), "words" -> mean(aligned.map { case (w, ps) => w -> (if (ps.isEmpty) 0f else ps.map(_._4).sum / ps.length) })))
  }

  /** The acoustic match (0 to 1) of this recording with the nearest of the references, by dynamic time warping. */
  def multisv(refs: Array[Audio]): Float = if (refs.isEmpty) 0f else refs.map(r => math.exp(-Audio.dtw(feats, r.feats) / 4).toFloat).max
}

object Audio {
  val NotForScoring = "(not-for-scoring)"

  def apply(dir: String, base: String)(dirs: Dirs) = new Audio(dir, base, dirs)

  /** The recording a descriptor names, read in dirs.tmp. */
  def apply(desc: String, dirs: Dirs): Audio = {
    val d = desc.trim
    val f = new File(d.stripSuffix(NotForScoring).trim)
    val a = new Audio(Option(f.getParent).getOrElse(""), f.getName, dirs)
    a.notForScoring = d.endsWith(NotForScoring)
    a
  }

  /** The mean frame distance along the cheapest warping path between the frames of a and b. */
  def dtw(a: Array[Array[Float]], b: Array[Array[Float]]): Double = {
    if (a.isEmpty || b.isEmpty) return Double.PositiveInfinity
    def dist(x: Array[Float], y: Array[Float]) = math.sqrt(x.indices.map(i => (x(i) - y(i)) * (x(i) - y(i)).toDouble).sum)
    val d = Array.fill(a.length + 1, b.length + 1)(Double.PositiveInfinity)
    d(0)(0) = 0
    for (i <- 1 to a.length; j <- 1 to b.length)
      d(i)(j) = dist(a(i - 1), b(j - 1)) + math.min(d(i - 1)(j - 1), math.min(d(i - 1)(j), d(i)(j - 1)))
    d(a.length)(b.length) / (a.length + b.length)
  }
}
