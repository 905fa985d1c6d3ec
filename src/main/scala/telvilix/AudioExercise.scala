package telvilix

import scala.swing._
import scala.collection.mutable.ArrayBuffer
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import Utils._
import synovik._
import telvilix.dirs.Dirs
import telvilix.speech.Audio

/** One of the student's recordings and its score. */
case class Attempt[S](audio: Audio, score: S)

/**
 * An exercise that the student answers by recording: each recording of a valid length is scored
 * and kept in history. readScore reads back a score that toString wrote.
 */
abstract class AudioExercise[S <: Score](id: String, ti: String, tr: String, readScore: String => S)
  extends GridBagPanel with Exercise[Audio, S] {
  var exid = id
  var title = ti
  var transcript = tr
  implicit val dirs: Dirs

  val history = ArrayBuffer[Attempt[S]]()
  def trial = history.length
  val hgraph = new CTimeLine((x: Double) => 100 * x)
  def defaultConfig = Array(Array("Waveform", "waveform", "true", "1.0"))

  def formLine(label: String, value: String): (Label, Component, Reactions.Reaction) =
    (new Label(label, null, Alignment.Left), new Label(value, null, Alignment.Left), null)
  def emphasizedFormLine(label: String, value: String): (Label, Component, Reactions.Reaction) =
    (new Label(label, null, Alignment.Left), new Label("<html><b>" + value + "</b></html>", null, Alignment.Left), null)

  /** The student's recorder: a recording of a valid length is scored and kept. */
  lazy val studentInput: AudioViewer = new AudioViewer(null, true, "Your recording", defaultConfig) {
    val viewer = this
    peer.addPropertyChangeListener(new PropertyChangeListener {
      def propertyChange(e: PropertyChangeEvent): Unit = if (e.getPropertyName == "recorded") {
        val prefix = java.io.File.createTempFile("student-input", "", dirs.tmp)
        prefix.deleteOnExit
        save(prefix + ".wav", "wav")
        save(prefix + ".raw", "raw")
        val input = Audio(dirs.tmp, prefix.getName)(dirs.copy(tmp = ""))
        input.deleteOnExit
        if (input.seconds < AudioExercise.MinAudioSeconds || input.seconds > AudioExercise.MaxAudioSeconds)
          Dialog.showMessage(viewer, "Sorry, please try again. Your recording is too short (< " + AudioExercise.MinAudioSeconds +
            " seconds) or too long (> " + AudioExercise.MaxAudioSeconds + " seconds) to be scored.")
        else {
          history += Attempt(input, score(input))
          transcripts = Nil // only this recording's transcripts are drawn over it
          addTranscriptFiles(input.transcripts, true)
        }
      }
    })
  }

  /** Each attempt a line: its recording's descriptor (copied into pd) and its score. */
  def sync(pd: String): String = history.zipWithIndex.map { case (a, i) =>
    a.audio.copy(pd, exid, "attempt-" + (i + 1)) + " ||| " + a.score
  }.mkString("\n")

  def restore(data: String, d: Dirs): Unit = {
    history.clear()
    for (line <- data.split("\n") if line.trim != "") {
      val Array(audio, score) = line.split("\\|\\|\\|", 2).map(_.trim)
      history += Attempt(Audio(audio, d), readScore(score))
    }
  }
}

object AudioExercise {
  val MinAudioSeconds = 0.3
  val MaxAudioSeconds = 10.0
}
