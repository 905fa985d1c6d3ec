/*
 * Holds a pronunciation exercise with several named reference recordings, in an authoring mode and
 * a student mode. In authoring mode a mutable map from name to AuthoringReference feeds a sorted
 * list view, one audio viewer that is swapped in place, and actions that create, rename, delete or
 * pick the playable example. Recording in a viewer replaces that name's map entry with a fresh
 * Audio. save writes the primary reference first and then the text fields; load reads them back
 * into either the authoring map or the student map. In student mode score compares the student's
 * recording with the student references via multisv and shows the result in a gauge and a history
 * graph. selectedRefName and primaryRefName are shared by most actions and must name keys of the
 * map whenever a lookup uses them.
 */
package telvilix
import scala.util.matching.Regex
import scala.collection.mutable.ArrayBuffer
import scala.swing.Action
import scala.swing.BoxPanel
import scala.swing.Button
import scala.swing.CheckBox
import scala.swing.Component
import scala.swing.Dialog
import scala.swing.GridBagPanel
import scala.swing.Label
import scala.swing.ListView
import scala.swing.MenuItem
import scala.swing.Orientation
import scala.swing.PopupMenu
import scala.swing.Swing
import scala.swing.Swing._
import scala.swing.TextField
import scala.swing.event.ButtonClicked
import scala.swing.event.EditDone
import scala.swing.event.Event
import scala.swing.event.ListSelectionChanged
import scala.swing.Alignment
import eu.hansolo.steelseries.tools.BackgroundColor
import java.io.File
import java.beans.PropertyChangeEvent
import telvilix.widgets.ScoreGauge
import telvilix.speech.Audio
import telvilix.dirs.Dirs
import Utils._
import synovik._
import java.awt.event.MouseEvent
import java.awt.event.MouseAdapter

/**
 * Constants for name checks and for the save/load descriptor format, plus the factory and labels
 * used when authors pick an exercise type.
 */
object MultiRefRepeatExercise extends AuthorBuilder {
  /**
   * Anchored, so validateNewRefName's case RefNamePattern() accepts only a whole name of these
   * characters: "take_2" passes, "take 2" does not.
   */
  val RefNamePattern = """^[-a-zA-Z0-9._]+$""".r
  /**
   * Separates the audio list and the four text fields in a descriptor: audio list, title,
   * transcript, transliteration, translation.
   */
  val ArgsSplit = "->"
  /**
   * Splits the audio list; save joins with " , " and load trims each piece, so the spaces do no
   * harm.
   */
  val AudioSplitRE = ",".r

  val etype = "Create a new Pronunciation Exercise with multiple references"
  val description = "Specify and record a word or phrase that you'd like the student to practice. You can record multiple references to score against."

  /**
   * Builds an empty exercise with the default id, title and transcript.
   */
  def apply()(implicit dirs: Dirs) = new MultiRefRepeatExercise()
}

/** An exercise in which the author records one or more reference recordings of a word or phrase,
 *  and the student repeats it and gets a DTW score against the references.
 *  This exercise type has both an authoring and student mode.
 */
class MultiRefRepeatExercise(id: String = "",
                             tr: String = "",
                             ti: String = "",
                             var translation: String = "",
                             var transliteration: String = "")(implicit val dirs: Dirs) extends AudioExercise[FloatScore](id, ti, tr, Score.fScore) with Author {
  // Self alias used by displayScore to revalidate and repaint the exercise panel itself.
  authr =>

  import MultiRefRepeatExercise._

  // VIEW

  var primaryRefName = "example"

  /**
   * Authoring state: each entry's name equals its key, which rename and the recording listener
   * keep true by building a new entry under the same key.
   */
  val nameToAuthoringReference = collection.mutable.Map[String, AuthoringReference]()
  /**
   * Filled only by load when not authoring; score uses its values as the student-mode references.
   */
  val nameToStudentAudio = collection.mutable.Map[String, Audio]()

  /**
   * Null until referenceList is built or after load; any lookup through selectedAuthoringReference
   * needs it to be a map key.
   */
  var selectedRefName: String = null

  /**
   * Lazy, and the first use needs nameToStudentAudio to hold primaryRefName, so it works only
   * after a student-mode load; otherwise the map lookup throws.
   */
  lazy val studentRefAudioViewer = new AudioViewer(nameToStudentAudio(primaryRefName).wavfn, false, "Native Speaker Reference", defaultConfig)

  // A specialized score panel that displays the history beneath the scores
  val scoreView = new ScorePanel(("DTW",
                                  "<html>Dynamic Time Warping (DTW) compares one or more reference audio recordings (see top panel and side listing)<br>to the student's recording (bottom panel) to compute an acoustic match.<br>This method is language independent.",
                                  new ScoreGauge(BackgroundColor.BEIGE, (_ * 100)) { score = 0 })) {
    // The history box shows hgraph, which score appends to and studentInit rebuilds.
    history = new BoxPanel(Orientation.Vertical) {
      preferredSize = (200, 70)
      border = Swing.TitledBorder(Swing.EtchedBorder(Swing.Lowered), "Exercise History")
      contents += hgraph
    }
  }

  /** Changes the current viewer to the specified reference.
   *  TODO: Make a new trait for multi-audio authoring.
   */
  def changeAudioViewer(refName: String) {
    // Nothing happens when the name is already selected, so reselecting never removes the viewer
    // that is shown.
    if (refName != selectedRefName) {
      val referenceToShow = nameToAuthoringReference(refName)
      // The new viewer takes the old viewer's constraints, read while selectedRefName still names
      // the old reference; only then is the old viewer removed and the field updated.
      authorUI.layout(referenceToShow.audioViewer) = authorUI.layout(selectedAuthoringReference.audioViewer)
      authorUI.layout -= selectedAuthoringReference.audioViewer
      selectedRefName = refName
      authorUI.revalidate
      authorUI.repaint
    }
  }

  /**
   * Evaluated once: returns the stored primary, or creates and stores an empty primary marked as
   * example, so the authoring UI always has a primary entry.
   */
  lazy val firstAuthorReference: AuthoringReference = {
    if (nameToAuthoringReference.contains(primaryRefName))
      nameToAuthoringReference(primaryRefName)
    else {
      val ref: AuthoringReference = new AuthoringReference(primaryRefName,
                                                           newAuthorAudioViewer(),
                                                           true)
      nameToAuthoringReference.update(primaryRefName, ref)
      ref
    }
  }

  /** the view displaying all the available references */
  lazy val referenceList = new ListView(sortedAuthoringReferences) {
    // The list shows AuthoringReference.toString, so labels change only when updateAndSelect
    // reloads listData.
    border = Swing.TitledBorder(Swing.EtchedBorder(Swing.Lowered), "Reference Recordings")
    selection.intervalMode = ListView.IntervalMode.Single

    // Stops listening while listData is replaced so the selection events of the swap are ignored;
    // the select afterwards is heard and switches the viewer.
    def updateAndSelect(refName: String) {
      deafTo(selection)
      listData = sortedAuthoringReferences
      listenTo(selection)
      select(refName)
    }

    def select(refName: String) {
      // Index lookup works because the list data and this name list come from the same sorted key
      // order.
      selectIndices(sortedAuthoringRefNames.indexOf(refName))
    }

    // Set before listening so the first updateAndSelect finds primary already selected and
    // changeAudioViewer, which needs authorUI, does nothing while authorUI is still being built.
    selectedRefName = primaryRefName
    listenTo(selection)
    updateAndSelect(primaryRefName)
    reactions += {
      // Only settled selection events (not mid-adjustment) are handled.
      case ListSelectionChanged(_, _, false) =>
        // An empty selection falls back to the primary reference, which deleteReference never
        // removes.
        if (selection.indices.size == 0)
          select(primaryRefName)
        else {
          // This local shadows the field; changeAudioViewer updates the field itself.
          val selectedRefName = selection.items.head.name
          changeAudioViewer(selectedRefName)
        }
    }
  }

  // TODO: Make a new trait for multi-audio authoring.
  lazy val authorUI: FormPanel = {
    // The four text fields start from the current model values; the form's EditDone handlers write
    // edits back.
    val transfield = new TextField {
      columns = 50
      text = transcript
    }
    val tifield = new TextField {
      columns = 50
      text = title
    }
    val trfield = new TextField {
      columns = 50
      text = translation
    }
    val tlfield = new TextField {
      columns = 50
      text = transliteration
    }

    // Shared constraints: the final FormPanel imports c and reuses them to place the reference
    // panel and the viewer.
    val c = new Constraints
    c.fill = GridBagPanel.Fill.Both
    c.weightx = 1
    c.weighty = 0.01
    c.gridx = 0
    c.gridy = 0

    // Row counter so each control below stacks downward in column 0.
    var nexty = 0

    // The main reference panel
    val referencePanel = new GridBagPanel {
      border = Swing.TitledBorder(Swing.EtchedBorder(Swing.Lowered), "References")

      // New Button
      val newButton = new Button { action = Action("Create a new reference") { createNewReference } }
      layout(newButton) = new Constraints { gridx = 0; gridy = nexty; weightx = 0.01; weighty = 0.01; fill = GridBagPanel.Fill.Horizontal }
      nexty += 1
      // Rename Button
      val renameButton = new Button { action = Action("Rename selected reference") { renameReference } }
      layout(renameButton) = new Constraints { gridx = 0; gridy = nexty; weightx = 0.01; weighty = 0.01; fill = GridBagPanel.Fill.Horizontal }
      nexty += 1
      // Delete Button
      val deleteButton = new Button { action = Action("Delete selected reference") { deleteReference } }
      layout(deleteButton) = new Constraints { gridx = 0; gridy = nexty; weightx = 0.01; weighty = 0.01; fill = GridBagPanel.Fill.Horizontal }
      nexty += 1
      // Choose as example button
      val chooseAsExampleButton = new Button { action = Action("<html>Choose selected reference<br>as playable example</html>") { chooseAsExample } }
      layout(chooseAsExampleButton) = new Constraints { gridx = 0; gridy = nexty; weightx = 0.01; weighty = 0.01; fill = GridBagPanel.Fill.Horizontal }
      nexty += 1

      // Allow to indicate that the example should not be used for scoring.
      val exampleNotForScoring = new CheckBox("<html>Do not use the playable example<br>for scoring.</html>") {
        // Starts from the primary's flag; evaluating firstAuthorReference here also ensures the
        // primary entry exists before referenceList is built.
        selected = firstAuthorReference.audio.notForScoring // TODO: Update when switching
        reactions += {
          case ButtonClicked(b) if b == this =>
            println("checkbox selectionchanged")
            // The flag always applies to the current primary, whichever reference is selected.
            nameToAuthoringReference(primaryRefName).audio.notForScoring = this.selected
            // Reloads the list so the " (not for scoring)" label updates, and reselects the
            // primary.
            referenceList.updateAndSelect(primaryRefName)
        }
      }
      layout(exampleNotForScoring) = new Constraints { gridx = 0; gridy = nexty; weightx = 0.01; weighty = 0.01; fill = GridBagPanel.Fill.Horizontal }
      nexty += 1

      // Selection hint
      layout(new Label("<html>Select a reference recording<br>in the list below to view or change.<</html>")) = new Constraints { gridx = 0; gridy = nexty; weightx = 0.01; weighty = 0.01; fill = GridBagPanel.Fill.Both }
      nexty += 1
      // The list view
      layout(referenceList) = new Constraints { gridx = 0; gridy = nexty; weightx = 1; weighty = 1; fill = GridBagPanel.Fill.Both }
      nexty += 1

      val referenceContextMenu: PopupMenu = new PopupMenu() {
        contents += new MenuItem(Action("Delete") { deleteReference })
        contents += new MenuItem(Action("Rename") { renameReference })
        contents += new MenuItem(Action("Choose as example") { chooseAsExample })
      }

      // The popup trigger is checked on both press and release because AWT platforms differ on
      // which one sets isPopupTrigger.
      referenceList.peer.addMouseListener(new MouseAdapter() {
        override def mousePressed(e: MouseEvent) { checkForPopup(e) }
        override def mouseReleased(e: MouseEvent) { checkForPopup(e) }
        private def checkForPopup(e: MouseEvent) {
          if (e.isPopupTrigger()) {
            // Selects the row under the pointer first so the menu actions act on that reference.
            referenceList.selectIndices(referenceList.peer.locationToIndex(e.getPoint))
            referenceContextMenu.show(referenceList, e.getX, e.getY)
          }
        }
      })

      // showInput gives None on cancel, so foreach does nothing; a new name is accepted only if
      // valid and the reference now shown already has a recording.
      def createNewReference {
        Dialog.showInput(this,
                         "Enter the name of the new reference:",
                         "Create a New Reference Recording",
                         initial = "") foreach {
                           newName =>
                             if (validateNewRefName(newName, this) && validateCurrentAudioHasRecording(this)) {
                               // The new entry has an empty Audio in the temp dir named after it
                               // and is not the example; updateAndSelect then swaps its viewer in.
                               nameToAuthoringReference.update(newName, new AuthoringReference(newName, newAuthorAudioViewer()))
                               referenceList.updateAndSelect(newName)
                             }
                         }
      }

      def renameReference {
        Dialog.showInput(this,
                         "Enter the new name for the reference:",
                         "Rename selected reference",
                         initial = "") foreach {
                           newName =>
                             if (validateNewRefName(newName, this)) {
                               // The entry moves to the new key, under the new name. The selected and
                               // primary names follow it, so updateAndSelect finds no viewer change to make.
                               val ref = nameToAuthoringReference(selectedRefName)
                               nameToAuthoringReference -= selectedRefName
                               nameToAuthoringReference.update(newName, new AuthoringReference(newName, ref.audio, ref.audioViewer, ref.example))
                               // Checked before primaryRefName changes, so a renamed primary stays
                               // primary.
                               if (isPrimary(selectedRefName))
                                 primaryRefName = newName
                               selectedRefName = newName
                               referenceList.updateAndSelect(newName)
                             }
                         }
      }

      // No and Closed both leave everything as is.
      def deleteReference {
        Dialog.showConfirmation(this,
                                "Do you really want to delete the selected reference?",
                                "Delete reference") match {
          case Dialog.Result.No | Dialog.Result.Closed =>
          case Dialog.Result.Yes =>
            // The primary is never removed, so fallbacks to primaryRefName always find an entry.
            if (isPrimary(selectedRefName)) {
              Dialog.showMessage(this, "<html>Sorry, you cannot delete the primary reference.</html>")
            } else {
              // Saved because changeAudioViewer overwrites selectedRefName; the viewer is switched
              // first, while the old entry still supplies its viewer.
              val deletedRefName = selectedRefName
              changeAudioViewer(primaryRefName)
              nameToAuthoringReference -= deletedRefName
              referenceList.updateAndSelect(primaryRefName)
            }
        }
      }

      // Moves the example role: the old primary loses its example and not-for-scoring flags, the
      // selected one gains the example flag and becomes primary.
      def chooseAsExample {
        if (!isPrimary(selectedRefName)) {
          nameToAuthoringReference(primaryRefName).example = false
          nameToAuthoringReference(primaryRefName).audio.notForScoring = false
          nameToAuthoringReference(selectedRefName).example = true
          primaryRefName = selectedRefName
          // Resets the checkbox, which shows the primary's flag.
          exampleNotForScoring.selected = false
          referenceList.updateAndSelect(primaryRefName)
        }
      }
    }

    // the combined UI
    val form = List((new Label("Exercise Name:",
                             null,
                             Alignment.Left),
                   tifield,
                   { case EditDone(`tifield`) => title = tifield.text }: PartialFunction[Event, Unit]),

                  (new Label("Transcript (match the recording):",
                             null,
                             Alignment.Left),
                   transfield,
                   { case EditDone(`transfield`) => if (transcript != transfield.text.trim) {
                     // Acts only on a real change to the trimmed text; if the selected viewer has
                     // a file, the "recorded" event makes its listener save that recording again
                     // as a fresh Audio.
                     transcript = transfield.text.trim
                     val selectedAudioViewer = selectedAuthoringReference.audioViewer
                     if (selectedAudioViewer.fn != null)
                       selectedAudioViewer.peer.firePropertyChange("recorded", false, true)
                   }
                   }: PartialFunction[Event, Unit]),

                  (new Label("Translation (optional):",
                             null,
                             Alignment.Left),
                   trfield,
                   { case EditDone(`trfield`) => translation = trfield.text }: PartialFunction[Event, Unit]),

                  (new Label("Transliteration (optional):",
                             null,
                             Alignment.Left),
                   tlfield,
                   { case EditDone(`tlfield`) => transliteration = tlfield.text }: PartialFunction[Event, Unit])); new FormPanel(form: _*) {
      import c._
      // Reuses c (fill both, row 0): references in column 0, the primary's viewer in column 1, the
      // slot changeAudioViewer later swaps.
      gridx = 0;
      weightx = 0.05;
      weighty = 1.98;
      layout(referencePanel) = c
      gridx = 1;
      weightx = 0.05;
      weighty = 1.98;
      layout(firstAuthorReference.audioViewer) = c
      // Final refresh so the list shows the primary selected once the form exists.
      referenceList.updateAndSelect(primaryRefName)
    }
  }

  // VIEW and MODEL

  def setDefaultExID(default: String): Unit = if (exid.isEmpty) exid = default + "-multirefrepeat"

  // MODEL
  def isPrimary(name: String) = name == primaryRefName
  /**
   * Throws if selectedRefName is null or not a key.
   */
  def selectedAuthoringReference: AuthoringReference = nameToAuthoringReference(selectedRefName)
  def authoringRefNames: Seq[String] = nameToAuthoringReference.keys.toSeq
  /**
   * This sorted order drives the list, save's order after the primary, and the order of validation
   * messages.
   */
  def sortedAuthoringRefNames: Seq[String] = authoringRefNames.sorted
  def sortedAuthoringReferences: Seq[AuthoringReference] = sortedAuthoringRefNames.map(nameToAuthoringReference.apply)

  /**
   * Runs multisv under a progress monitor against every student reference not flagged
   * not-for-scoring, records the result in the history graph, then shows it.
   */
  def score(input: Audio): FloatScore = {
    val ss = ProgressMonitor("Scoring", "Scoring Pronunciations", this) {
      input.multisv(nameToStudentAudio.values.filter(!_.notForScoring).toArray)
    }
    hgraph += ss

    val sscore = new FloatScore(ss)
    displayScore(sscore)
    sscore
  }

  /**
   * The gauge multiplies the scalar by 100 for display.
   */
  def displayScore(sscore: FloatScore) = {
    scoreView("DTW") = sscore.scalar
    authr.revalidate
    authr.repaint
  }

  // VIEW
  def studentInit: Boolean = {
    // Builds the student layout only once: the check on studentRefAudioViewer keeps repeated calls
    // from adding components again.
    if (!contents.contains(studentRefAudioViewer)) {
      // TODO: make this nicer.
      var c = new Constraints
      c.fill = GridBagPanel.Fill.Both
      c.weightx = 1
      c.weighty = 0.01
      c.gridx = 0
      c.gridy = 0
      // Empty fields are dropped, so an exercise with no translation shows only "Say:" and any
      // transliteration.
      layout(new FormPanel((List("Say:" -> transcript,
        "Transliteration:" -> transliteration,
        "Translation:" -> translation) filter { case (n, v) => v != "" } map { case (n, v) => emphasizedFormLine(n, v) }): _*) {
        border = Swing.TitledBorder(Swing.EtchedBorder(Swing.Lowered), "Instructions")
      }) = c
      c.gridy = 1; c.weighty = 0.5; layout(studentRefAudioViewer) = c
      c.gridy = 2; c.weighty = 0.5; layout(studentInput) = c

      val d = new Constraints
      d.fill = GridBagPanel.Fill.Both
      d.weightx = 0.01
      d.weighty = 0.0
      d.gridx = 1
      d.gridy = 0
      // The score panel spans all three rows in column 1.
      d.gridheight = 3
      layout(scoreView) = d
    }

    // With earlier attempts, reopens the last attempt's audio, rebuilds the graph from the full
    // history and shows that attempt's score.
    if (trial > 0) { // Load previous attempt
      val historyAudio = history(trial - 1).audio
      // Reopens only when a different file is loaded, keeping the current panel otherwise.
      if (studentInput.fn != historyAudio.wavfn) // Need to load the audio files into the student audio panel.
        studentInput.openWithTranscriptFiles(historyAudio.wavfn, historyAudio.transcripts)
      // TODO: Ask if user wants to discard changes.
      hgraph.clear
      history.foreach(hgraph += _.score.scalar)
      displayScore(history(trial - 1).score)
    }

    true // Success, we can proceed to the exercise
  }

  /** Creates a new audio viewer with the specified recording. */
  def newAuthorAudioViewer(audio: Audio = null) =
    // A null audio gives an empty viewer ready to record.
    new AudioViewer(if (audio == null) null else audio.wavfn,
                    true,
                    "Record an exercise reference audio file",
                    defaultConfig) {
      viewer =>
      peer.addPropertyChangeListener(
        new java.beans.PropertyChangeListener {
          def propertyChange(e: PropertyChangeEvent) {
            e.getPropertyName match {
              // The reference is named by the list's current selection; a temp file gives a unique
              // prefix, and the .wav and .raw copies are saved beside it.
              case "recorded" =>
                val base = referenceList.selection.items.head.name
                val prefix = File.createTempFile("author-input-" + base, "", dirs.tmp)
                prefix.deleteOnExit
                save(prefix.toString + ".wav", "wav")
                save(prefix.toString + ".raw", "raw")
                // The new take keeps the reference's not-for-scoring flag.
                val audio = Audio(dirs.tmp, prefix.getName)(dirs.copy(tmp = ""))
                audio.notForScoring = nameToAuthoringReference(base).audio.notForScoring
                // Replaces the entry under the same key, keeping this viewer and setting example
                // only if the name is the primary.
                nameToAuthoringReference.update(base, new AuthoringReference(base,
                                                                             audio,
                                                                             viewer,
                                                                             isPrimary(base)))
                dirs.log("Recorded reference: " + base + " in " + prefix + ".*")
              case _ =>
            }
          }
        })
    }

  /**
   * Checks run in order: duplicate, empty, then pattern. For example "a b" is new and non-empty
   * but fails the pattern and shows the character list.
   */
  def validateNewRefName(name: String, parent: Component = this): Boolean = {
    name match {
      case _ if sortedAuthoringRefNames.contains(name) =>
        Dialog.showMessage(this, "<html>The reference name <b>" + name + "</b> is already being used.</html>")
        false
      case "" =>
        Dialog.showMessage(this, "<html>Please type in a reference name.</html>")
        false
      case RefNamePattern() =>
        true
      case _ =>
        Dialog.showMessage(this, "<html>Use only these characters in reference names: <b>A-Z a-z 0-9 . - _ </b></html>")
        false
    }
  }

  /**
   * Shows a message and returns false when the selected reference has no recording yet.
   */
  def validateCurrentAudioHasRecording(parent: Component = this): Boolean = {
    if (selectedAuthoringReference.audioViewer.hasRecording) {
      true
    } else {
      Dialog.showMessage(parent,
                         "<html>Please record the current reference before proceeding.</html>")
      false
    }
  }

  /**
   * Starts from Author's result and adds a transcript check and one line per reference without a
   * recording; any failure makes the whole result invalid.
   */
  override def validation: (Boolean, String) = {
    val (b, reason) = super[Author].validation
    val reasons = ArrayBuffer(reason)
    var valid = b
    if (transcript.isEmpty) {
      valid = false
      reasons += "<font color=red>Transcript: MISSING</font>"
    } else reasons += "<font color=green>Transcript: OK</font>"

    // Make sure all references have recordings
    var missingRecording = false
    // Checks every reference, not just the selected one, so each missing recording gets its own
    // line.
    for (name <- sortedAuthoringRefNames) {
      if (!nameToAuthoringReference(name).audioViewer.hasRecording) {
        missingRecording = true
        reasons += "<font color=red>Recording: MISSING for reference <b>" + name + "</b></font>"
      }
    }
    if (missingRecording) {
      valid = false
    } else {
      reasons += "<font color=green>All Recordings: OK</font>"
    }
    (valid, reasons.mkString("<br>"))
  }

  /**
   * A null dir falls back to dirs.save; each reference's audio is copied under the exercise id
   * with its reference name.
   */
  def save(dir: String): String = {
    val d = if (dir == null) dirs.save else dir
    (d / exid).mkdirs
    dirs.log("saving multiref into " + (d / exid))
    // The primary is saved first and the other references in name order; load treats the first one
    // as primary, so the chosen example stays the primary after a reload.
    val savedAudios = for (name <- sortedAuthoringRefNames.sortBy(!isPrimary(_))) yield {
      nameToAuthoringReference(name).audio.copy(d, exid, name)
    }
    // Descriptor body: the audio list joined by " , ", then title, transcript, transliteration and
    // translation, each after " -> ".
    MultiRefRepeatExercise.descriptor(exid, savedAudios.mkString(" , ") + " " + ArgsSplit + " " + Array(title, transcript, transliteration, translation).mkString(" " + ArgsSplit + " "))
  }

  /**
   * Rebuilds state from a descriptor written by save; authoring fills the authoring map with
   * viewers, otherwise only the student map.
   */
  def load(desc: String, dir: String, authoring: Boolean = false) = {
    nameToAuthoringReference.clear
    selectedRefName = null

    // A description not matching the descriptor pattern throws a MatchError here.
    val MultiRefRepeatExercise.Descriptor(exidStr, args) = desc.trim
    // Limit -1 keeps empty trailing fields such as an empty translation; anything but exactly five
    // parts throws a MatchError.
    args.split(ArgsSplit, -1).map(_.trim) match {
      case Array(wavStr, t, tr, tl, trl) =>
        exid = exidStr
        title = t
        transcript = tr
        transliteration = tl
        translation = trl
        // Cleared so the first audio listed, the one save put first, becomes primary.
        primaryRefName = ""
        for (audioDescriptor <- AudioSplitRE.split(wavStr).map(_.trim)) {
          val audio = Audio(audioDescriptor, dirs.copy(tmp = dir))
          if (primaryRefName.isEmpty)
            primaryRefName = audio.base

          if (authoring)
            nameToAuthoringReference.update(audio.base, new AuthoringReference(audio.base,
                                                                               audio,
                                                                               newAuthorAudioViewer(audio),
                                                                               isPrimary(audio.base)))
          else
            nameToStudentAudio.update(audio.base, audio)
        }
        // Refreshes the list and selects the primary; this also builds the lazy list in student
        // mode.
        referenceList.updateAndSelect(primaryRefName)
    }
  }

  /**
   * One authoring reference: its name, recorded audio, the viewer that shows it, and whether it is
   * the playable example; ordered by name.
   */
  class AuthoringReference(val name: String,
                           val audio: Audio,
                           val audioViewer: AudioViewer,
                           var example: Boolean) extends Ordered[AuthoringReference] {
    /**
     * Makes an empty reference whose Audio lives in the temp dir under the reference name.
     */
    def this(name: String, audioViewer: AudioViewer, example: Boolean = false) = this(name, Audio(dirs.tmp, name)(dirs.copy(tmp = "")), audioViewer, example)
    def compare(that: AuthoringReference) = this.name.compare(that.name)
    /**
     * This text is what the reference list shows, with markers for the example and for
     * not-for-scoring audio.
     */
    override def toString = name +
      (if (example) " (playable example)" else "") +
      (if (audio.notForScoring) " (not for scoring)" else "")
  }
}
