package telvilix

import scala.swing._
import scala.swing.Swing._
import scala.swing.event._
import java.beans.{PropertyChangeListener, PropertyChangeEvent}

import eu.hansolo.steelseries.tools.BackgroundColor

import synovik._

import Utils._
import telvilix.speech.{ASRParameters, Audio}
import telvilix.dirs.Dirs
import telvilix.widgets.ScoreGauge

/** Exercise in which the student listens to a reference recording
  * and tries to repeat it. */
class RepeatExercise (
  id: String = "",
  tr: String = "",
  var refWave: Audio = null,
  ti: String = "",
  var translation: String = "",
  var transliteration: String = ""
)(implicit val dirs: Dirs)
extends AudioExercise[HSEScore] (
  id,
  ti,
  tr,
  Score.hseScore
) with Author {

  import RepeatExercise._

  /** used in author mode, if the user didn't explicitly set an id and we need a default */
  def setDefaultExID (default: String) {
    // Only fills in an id that hasn't been set; an explicit id is kept.
    if (exid == null || exid.isEmpty) exid = default+"-repeat"
  }

  var language = DefaultLanguage
  /**
   * Those of the default language, until load reads the exercise's language; None where they are missing.
   */
  var asrParameters: Option[ASRParameters] = ASRParameters.load(language)

  /**
   * Lazy because it reads refWave.wavfn, so refWave must be set (e.g. by load) before first use.
   */
  lazy val studentRefAudioViewer = new AudioViewer(refWave.wavfn, false, "Native Speaker Reference", defaultConfig)

  /**
   * ASR runs only when language parameters loaded, and DTW only when a reference exists; otherwise
   * the empty-score parts are used.
   */
  def score (input: Audio): HSEScore = {
    val ((hs, es), ss) =
      ProgressMonitor("Scoring", "Scoring Pronunciations", RepeatExercise.this) {
        // remove most punctuation from the reference transcript
        val canonicalTranscript = transcript.replaceAll("""[\p{P}&&[^']]+"""," ").replaceAll("\\s+"," ")
        (asrParameters match {case Some(p) => input.hscore(canonicalTranscript, p) case None => (HSEScore.EmptyHSEScore.hscore, HSEScore.EmptyHSEScore.escores)},
         // measure similarity to the original reference pronunciation
         if (refWave == null) HSEScore.EmptyHSEScore.sscore else input.multisv(Array(refWave)))}
    dirs.log("sv score == "+ss)
    hgraph += hs
    val hseScore = new HSEScore(hs, ss, es)
    displayScores(hseScore)
    hseScore
  }

  def displayScores(hseScore: HSEScore) {
    scoreView("ASR") = hseScore.hscore
    scoreView("DTW") = hseScore.sscore
    // Silence is left out and each accuracy is shown as a percentage, e.g. 0.82 becomes 82.
    scoreView.details = new BarGroup("Phone Accuracy", (x:Double) => 100*x, hseScore.escores("phones").filter(_._1 != "sil").toSeq:_*)
    revalidate()
    repaint()
  }

  def studentInit = {
    if (!(contents contains studentRefAudioViewer)) {
      layout(new FormPanel(
       (List(("Say:", transcript),
         ("Transliteration:", transliteration),
         ("Translation:", translation)).filter(_._2 != "").map((emphasizedFormLine _).tupled)
         ++ List(formLine("ASR language model:", language))) : _*
       ) {
         border = Swing.TitledBorder(Swing.EtchedBorder(Swing.Lowered), "Instructions")
       }) = new Constraints {
         fill = GridBagPanel.Fill.Both
         weightx = 1
         weighty = 0.01
         gridx = 0
         gridy = 0
       }

      layout(studentRefAudioViewer) = new Constraints {
        fill = GridBagPanel.Fill.Both
        weightx = 1
        weighty = 0.5
        gridx = 0
        gridy = 1
      }

      layout(studentInput) = new Constraints {
        fill = GridBagPanel.Fill.Both
        weightx = 1
        weighty = 0.5
        gridx = 0
        gridy = 2
      }

      layout(scoreView) = new Constraints {
        fill = GridBagPanel.Fill.Both
        weightx = 0.01
        weighty = 0
        gridx = 1
        gridy = 0
        gridheight = 3
      }
    }

    // Restores the latest attempt when the exercise is reopened; the audio is reloaded only if the
    // viewer shows a different file.
    if (trial > 0) {
      val historyAudio = history(trial-1).audio
      if (studentInput.fn != historyAudio.wavfn)
        studentInput.openWithTranscriptFiles(historyAudio.wavfn, historyAudio.transcripts)

      // Rebuilt from the whole history so repeated calls never add the same scores twice.
      hgraph.clear()
      history.foreach(entry => hgraph += entry.score.scalar)
      displayScores(history(trial-1).score)
    }
    true
  }

  val scoreView =
    new ScorePanel(
      ("ASR",
       "<html>The ASR method uses a speech recognizer to compare the student<br> recording to a language model trained with hundreds of native<br>speakers.  It generates scores for each word and phonetic<br> unit (see the color-coded transcript for details).</html>",
       new ScoreGauge(BackgroundColor.BEIGE, (x:Double) => 100*x)),
      ("DTW",
       "<html>Dynamic Time Warping (DTW) compares the reference audio (top panel)<br> to the student's recording (bottom panel) to compute an acoustic match.<br>This method is language independent.",
       new ScoreGauge(BackgroundColor.BEIGE, (x:Double) => 100*x) {score = 0})) {
      // add the exercise history
      history = new BoxPanel(Orientation.Vertical) {
                  preferredSize = (200,70)
                  border = Swing.TitledBorder(Swing.EtchedBorder(Swing.Lowered), "Exercise History")
                  contents += hgraph }
    }

  /** need this to detect when we have audio recorded by the author, so we can run it through the
      ASR and compute alignment etc */
  lazy val authorInput: AudioViewer = new AudioViewer(
    if (refWave == null) null else refWave.wavfn, true, "Record the exercise", defaultConfig) {
    // Inside the anonymous listener below, `this` is the listener, so the viewer is captured here
    // to parent the dialog.
    val viewer = this
    peer.addPropertyChangeListener(new PropertyChangeListener {
      def propertyChange(e: PropertyChangeEvent): Unit =
        e.getPropertyName match {
          case "recorded" => {
            // save it to a temporary file so we can run things like ASR and sv on it
            val prefix = java.io.File.createTempFile("author-input","", dirs.tmp)
            prefix.deleteOnExit
            save(prefix+".wav", "wav")
            save(prefix+".raw", "raw")
            val input = Audio (dirs.tmp,
                               prefix.getName)(dirs.copy(tmp = ""))
            // make sure the audio is of a valid length
            if (input.seconds < AudioExercise.MinAudioSeconds || input.seconds > AudioExercise.MaxAudioSeconds) {
              Dialog.showMessage(viewer, "Sorry, please try again. Your recording is too short ("
                                          +"< "+AudioExercise.MinAudioSeconds+" seconds )"
                                           +" or too long"
                                           +" (> "+AudioExercise.MaxAudioSeconds+" seconds)"
                                           +" to be scored.")
              // Clearing the reference makes validation report the recording as missing, so an
              // out-of-range take can't be saved.
              refWave = null
              return
            }
            // evaluate the hypothesis audio unless we don't have the reference transcript yet
            if (!transcript.isEmpty) {
              // score the pronunciation
              score(input)
              // show the transcripts of the recording, and no earlier one's
              transcripts = Nil
              addTranscriptFiles(input.transcripts.toList.sortWith(_._1>_._1), true)
            }

            // save it as the live recording
            refWave = input
            
            // make sure this wavefile gets discarded on exit
            input.deleteOnExit
          }
          // Other property changes are ignored.
          case _ => ;
        }
    })
                                                }

  lazy val authorUI = {
    val transfield = new TextField(50) { text = transcript }
    val tifield = new TextField(50) { text = title }
    val trfield = new TextField(50) { text = translation }
    val tlfield = new TextField(50) { text = transliteration }
    val langChoice = new ComboBox(ASRParameters.languagesAvailable()) {
                       selection.item = language
                       listenTo(selection)
                       reactions += {
                         case SelectionChanged(_) => language = selection.item
                       } }
    val form = List[(Label, Component, Reactions.Reaction)](
      (new Label("Exercise Name:", null, Alignment.Left),
       tifield, { case EditDone(`tifield`) => title = tifield.text }),
      (new Label("Transcript (match the recording):", null, Alignment.Left),
       transfield, { case EditDone(`transfield`) =>
         // when the transcript changes, rescore the existing recording
         if (transcript != transfield.text.trim) {
           // Comparing trimmed text means whitespace-only edits never trigger a rescore.
           transcript = transfield.text.trim
           // Firing "recorded" with false to true always reaches the listener, which saves the
           // current recording again and rescores it against the new transcript.
           if (refWave != null) authorInput.peer.firePropertyChange("recorded", false, true)
         }
                   }),
      (new Label("Translation (optional):", null, Alignment.Left),
       trfield, { case EditDone(`trfield`) => translation = trfield.text }),
      (new Label("Transliteration (optional):", null, Alignment.Left),
       tlfield, { case EditDone(`tlfield`) => transliteration = tlfield.text }),
      (new Label("ASR Language:", null, Alignment.Left),
       langChoice, null)); new FormPanel(form: _*) {
        // The score panel takes a narrow first column and the recorder the wide second one.
        c.gridx = 0
        c.weightx = .05
        c.weighty= 1.98
        layout(scoreView) = c
        c.gridx = 1
        c.weightx = .95
        c.weighty= 1.98
        layout(authorInput) = c } }

  /** overriding validation method to do some additional checking */
  override def validation = {
    // Saving also needs a recording and a transcript; the reason lists each check as a coloured
    // line.
    val (b, reason) = super.validation
    (b && refWave != null && !transcript.isEmpty,
     List(
       reason,
       if (refWave != null) "<font color=green>Recording: OK</font>" else "<font color=red>Recording: MISSING</font>",
       if (!transcript.isEmpty) "<font color=green>Transcript: OK</font>" else "<font color=red>Transcript: MISSING</font>"
     ).mkString("<br>"))
  }

  /** convert the exercise to a saveable string */
  def save (dir:String): String = {
    // A null dir falls back to the default save directory.
    val d = if (dir==null) dirs.save else dir
    (d / exid).mkdirs
    dirs.log("saving into "+(d/exid))
    // Produces the audio descriptor, then title, transcript, transliteration, translation and
    // language, joined by " -> ". refWave must be non-null here; validation requires it.
    descriptor(exid,
      refWave.copy(dir = d,
                   fn = exid,
                   affix = "reference").toString
    +" "+ArgsSplit+" "+Array(title,
                            transcript,
                            transliteration,
                            translation,
                            language).mkString(" "+ArgsSplit+" ")
              ) }

  /** load an exercise from an exercise descriptor string; its arguments are the audio descriptor,
      title, transcript, transliteration, translation and optionally the language, separated by ArgsSplit */
  def load (desc:String, dir:String, authoring: Boolean = false) {
   var audioDescriptor: String = ""
   desc.trim match { case Descriptor (id, args) =>
     // split and strip the arguments
     args.split(ArgsSplit, -1).map(_.trim) match {
       // Splitting with limit -1 keeps trailing empty fields, so blank translation or
       // transliteration still yields five or six parts; e.g. "r -> T -> hi -> -> " gives five. A
       // field containing ArgsSplit changes the count, and no case matches, which throws a
       // MatchError.
       case Array(ad, t, tr, tl, tn, lg) =>
         exid = id
         audioDescriptor = ad 
         title = t
         transcript = tr
         transliteration = tl
         translation = tn
         language = lg
                 
       // descriptors without a language use the default one
       case Array(ad, t, tr, tl, tn) =>
         exid = id
         audioDescriptor = ad 
         title = t
         transcript = tr
         transliteration = tl
         translation = tn
         language = DefaultLanguage
     }

     // load the reference wavefile
     dirs.log("opening a file with "+dir+" "+audioDescriptor)
     // The audio descriptor is resolved relative to the directory being loaded.
     refWave = Audio (audioDescriptor, dirs = dirs.copy(tmp = dir))
     
     // preload the ASR parameters (also verifies that the language is available)
     asrParameters = ASRParameters.load(language)
     // Without parameters, score() falls back to the empty ASR score, so only DTW is computed.
     if (asrParameters == None)
       Dialog.showMessage(this, "Language \""+language+"\" is not available for ASR scoring. Only DTW scoring will be done. (Did you forget to install a language pack?)")
   } }

}

object RepeatExercise extends AuthorBuilder {
  /**
   * Separates descriptor arguments, so it must not occur inside any text field.
   */
  val ArgsSplit = "->"
  val etype = "Create a new Pronunciation Exercise"
  val description =
    "Specify and record a word or phrase that you'd like the student to practice"

  val DefaultLanguage = "English"

  def apply ()(implicit dirs: Dirs) = new RepeatExercise ()
}
