/*
 * Runs the telvilix exercises end to end: image, repeat and multi-reference repeat exercises are
 * authored, validated, saved as descriptor lines, loaded for a student, recorded from WAV files
 * and scored, and their progress is kept and given back. Dialogs answers the modal dialogs from a
 * daemon thread so the tests do not block, and it collects the dialogs' messages for the tests to
 * check. Each recording sets audio.mic and then runs the viewer's record on the event thread.
 * Dialogs.answer and Dialogs.input are shared by all tests, so a test that changes them must put
 * them back.
 */
package telvilix

import java.io.File
import java.nio.file.Files
import javax.swing.{JButton, JDialog, JOptionPane, SwingUtilities}
import org.junit.Test
import org.junit.Assert._
import Utils._
import telvilix.dirs.Dirs
import telvilix.speech.{ASRParameters, Audio}

/** Answers each dialog with answer (Yes or OK, giving input) and keeps its message; hides the others (progress). */
object Dialogs {
  /**
   * Written on the event thread and read by the test thread, so every access is synchronized on
   * the buffer itself.
   */
  val messages = collection.mutable.ArrayBuffer[String]()
  var input = ""
  var answer = JOptionPane.YES_OPTION
  /**
   * Lists every component below c, depth first, with each container placed before its own
   * children.
   */
  def all(c: java.awt.Container): Seq[java.awt.Component] = c.getComponents.toSeq.flatMap {
    case k: java.awt.Container => k +: all(k)
    case k => Seq(k)
  }
  /**
   * Every 50 ms each visible JDialog is handled on the event thread: the first JOptionPane found
   * gets its message stored, then its input if it takes any, then its value set to answer, which
   * closes it. A dialog with no option pane is just hidden.
   */
  val answerer = new Thread {
    override def run() = while (true) {
      Thread.sleep(50)
      for (w <- java.awt.Window.getWindows if w.isVisible && w.isInstanceOf[JDialog]) SwingUtilities.invokeLater(new Runnable {
        def run() = all(w.asInstanceOf[JDialog]).collect { case p: JOptionPane => p } match {
          case Seq(p, _*) => messages.synchronized(messages += p.getMessage.toString); if (p.getWantsInput) p.setInputValue(input); p.setValue(answer)
          case _ => w.setVisible(false)
        }
      })
    }
  }
  // As a daemon the endless loop does not keep the JVM alive after the tests end.
  answerer.setDaemon(true)
  answerer.start()
  /**
   * The 300 ms pause lets the answerer catch dialogs that f leaves open or shows later, and the
   * result is a copy taken under the lock.
   */
  def said(f: => Unit): List[String] = { messages.synchronized(messages.clear()); f; Thread.sleep(300); messages.synchronized(messages.toList) }
}

class TelvilixTest {
  val tmp = Files.createTempDirectory("telvilix").toString
  implicit val dirs = Dirs("", tmp / "tmp", tmp / "lessons", new Log)
  dirs.tmp.mkdirs
  // Reading the field forces Dialogs to initialize, which starts the answerer before any test can
  // open a dialog.
  Dialogs.messages

  // on the event thread, as the Record button does
  def record(v: synovik.AudioViewer, wav: String) = { System.setProperty("audio.mic", wav); scala.swing.Swing.onEDTWait(v.peer.record()) }

  @Test def imageExerciseSavesAndLoads(): Unit = {
    val ex = ImageExercise()
    ex.instructions = null
    assertFalse(ex.validation._1)
    ex.url = new File("examples/image.png").toURI.toURL
    ex.instructions = "Look at the colours"
    assertEquals((true, "<html><br><font color=green>Image: OK</font>"), ex.validation)
    ex.setDefaultExID("lesson1")
    val desc = ex.save(null)
    // The descriptor holds the type, the exid made from the default id, the image path relative to
    // the lesson, and the instructions quoted after "|||".
    assertEquals("ImageExercise lesson1-image lesson1-image/image.png ||| 'Look at the colours'", desc)
    val back = ImageExercise()
    back.load(desc, dirs.save)
    assertEquals(("lesson1-image", "Look at the colours"), (back.exid, back.instructions))
    // Canonical paths are compared because the URL and the expected path can spell the same file
    // differently.
    assertEquals(new File(dirs.save / "lesson1-image" / "image.png").getCanonicalPath, new File(back.url.toURI).getCanonicalPath)
    assertTrue(back.studentInit)
    // a space in the image's path, and no instructions
    val spaced = new File(tmp / "my pictures" / "red square.png")
    org.apache.commons.io.FileUtils.copyFile(new File("examples/image.png"), spaced)
    ex.url = spaced.toURI.toURL; ex.instructions = ""
    val desc2 = ex.save(tmp / "a lesson")
    // The space stays in the relative path, and empty instructions leave nothing after "|||".
    assertEquals("ImageExercise lesson1-image lesson1-image/red square.png |||", desc2)
    back.load(desc2, tmp / "a lesson")
    // Loading from the other lesson folder finds the image, so saving there must have copied it
    // in.
    assertTrue(new File(back.url.toURI).exists)
  }

  @Test def repeatExerciseAuthoredSavedLoadedAndScored(): Unit = {
    val ex = RepeatExercise()
    ex.authorUI
    // With neither a recording nor a transcript, the validation message lists both as missing.
    assertEquals(List(true, true), List("Recording: MISSING", "Transcript: MISSING").map(ex.validation._2.contains))
    ex.transcript = "hello world"
    ex.asrParameters = ASRParameters.load("English")
    record(ex.authorInput, "examples/decode/a.wav")
    assertTrue(ex.validation._1)
    assertTrue(ex.refWave.transcripts.map(_._1) == Seq("Words", "Phones"))
    ex.title = "Greeting"
    ex.setDefaultExID("lesson1")
    val desc = ex.save(dirs.save)
    // The fields are split by " -> ": reference path, title, transcript, two empty fields, and
    // language.
    assertEquals("RepeatExercise lesson1-repeat lesson1-repeat/reference -> Greeting -> hello world ->  ->  -> English", desc)
    val student = RepeatExercise()
    student.load(desc, dirs.save)
    assertEquals(("Greeting", "hello world", "English"), (student.title, student.transcript, student.language))
    assertTrue(student.studentInit)
    record(student.studentInput, "examples/telvilix/close.wav")
    record(student.studentInput, "examples/telvilix/far.wav")
    val Seq(close, far) = student.history.map(_.score)
    assertEquals(student.history(1).audio.transcripts.map(_._2), student.studentInput.transcripts.map(_._2))
    // The close recording must score higher than the far one on sscore; the message shows both
    // values if it fails.
    assertTrue(close.sscore + " > " + far.sscore, close.sscore > far.sscore)
    assertTrue(close.hscore > 0 && close.escores("phones").contains("hh"))
    // The history graph's first point is the first attempt's scalar as a percentage.
    assertEquals(close.scalar, student.hgraph.data(0) / 100, 1e-6)
    // progress kept and given back
    val again = RepeatExercise()
    again.load(desc, dirs.save)
    // Progress is written under tmp/progress and read back with a Dirs whose tmp points there, and
    // the scores must match as strings.
    again.restore(student.sync(tmp / "progress"), dirs.copy(tmp = tmp / "progress"))
    assertEquals(student.history.map(_.score.toString), again.history.map(_.score.toString))
    again.studentInit
    // After studentInit the input viewer shows the last attempt's audio file.
    assertEquals(again.history(1).audio.wavfn, again.studentInput.fn)
    // the student's layout is built once
    val parts = again.peer.getComponentCount
    again.studentInit
    assertEquals(parts, again.peer.getComponentCount)
    // without the language's parameters only DTW scores
    val noAsr = RepeatExercise()
    // A language with no ASR parameters raises a dialog whose message Dialogs.said captures.
    assertTrue(Dialogs.said(noAsr.load(desc.replace("English", "Klingon"), dirs.save)).head.contains("\"Klingon\" is not available"))
    record(noAsr.studentInput, "examples/telvilix/close.wav")
    // With no ASR the hscore is 0, and the same close.wav gives the same sscore as before, so the
    // DTW score alone is left.
    assertEquals((0f, close.sscore), (noAsr.history(0).score.hscore, noAsr.history(0).score.sscore))
  }

  @Test def multiRefReferenceRulesAndScoring(): Unit = {
    val ex = MultiRefRepeatExercise()
    val ui = ex.authorUI
    def button(text: String) = Dialogs.all(ui.peer).collectFirst { case b: JButton if b.getText.startsWith(text) => b }.get
    ex.transcript = "hello"
    assertTrue(ex.validation._2.contains("Recording: MISSING for reference <b>example</b>"))
    // The assertion runs inside the block passed to said, so the rejection and its dialog message
    // are both checked.
    assertTrue(Dialogs.said(assertFalse(ex.validateNewRefName("example"))).head.contains("already being used"))
    assertTrue(Dialogs.said(assertFalse(ex.validateNewRefName(""))).head.contains("type in a reference name"))
    assertTrue(Dialogs.said(assertFalse(ex.validateNewRefName("a b"))).head.contains("Use only these characters"))
    // Letters, digits, a hyphen and a dot are accepted, while an empty name, a name with a space
    // and a name already used are refused.
    assertTrue(ex.validateNewRefName("second-1.x"))
    // flagged before it is recorded
    ex.nameToAuthoringReference("example").audio.notForScoring = true
    record(ex.firstAuthorReference.audioViewer, "examples/decode/a.wav")
    ex.nameToAuthoringReference.update("b", new ex.AuthoringReference("b", ex.newAuthorAudioViewer()))
    // Selecting b makes it the target of the Delete button.
    ex.referenceList.updateAndSelect("b")
    record(ex.nameToAuthoringReference("b").audioViewer, "examples/telvilix/far.wav")
    // a closed confirmation deletes nothing
    Dialogs.answer = JOptionPane.CLOSED_OPTION
    // The finally puts YES back even if the click throws, since later tests share Dialogs.answer.
    try Dialogs.said(button("Delete selected").doClick()) finally Dialogs.answer = JOptionPane.YES_OPTION
    assertEquals(Seq("b", "example"), ex.sortedAuthoringRefNames)
    assertEquals(List("Do you really want to delete the selected reference?"), Dialogs.said(button("Delete selected").doClick()))
    assertEquals(Seq("example"), ex.sortedAuthoringRefNames)
    assertTrue(Dialogs.said(button("Delete selected").doClick()).exists(_.contains("cannot delete the primary")))
    assertTrue(ex.validation._1)
    ex.setDefaultExID("l")
    ex.nameToAuthoringReference.update("c", new ex.AuthoringReference("c", ex.newAuthorAudioViewer()))
    ex.referenceList.updateAndSelect("c")
    record(ex.nameToAuthoringReference("c").audioViewer, "examples/telvilix/far.wav")
    // a renamed reference records and saves under its new name only
    Dialogs.input = "d"
    Dialogs.said(button("Rename selected").doClick())
    record(ex.nameToAuthoringReference("d").audioViewer, "examples/telvilix/far.wav")
    val desc = ex.save(dirs.save)
    // References are joined by " , " and the primary comes first with its flag. c is absent
    // because renaming it to d and recording again left only d.
    assertEquals("MultiRefRepeatExercise l-multirefrepeat l-multirefrepeat/example (not-for-scoring) , l-multirefrepeat/d -> " +
      " -> hello ->  -> ", desc)
    val student = MultiRefRepeatExercise()
    student.load(desc, dirs.save)
    assertEquals((Set("d", "example"), "example"), (student.nameToStudentAudio.keySet, student.primaryRefName))
    student.studentInit
    val parts = student.peer.getComponentCount
    student.studentInit
    assertEquals(parts, student.peer.getComponentCount)
    record(student.studentInput, "examples/telvilix/far.wav")
    // the example is left out, so far.wav matches reference d exactly
    assertEquals(1f, student.history(0).score.v, 1e-4f)
  }

  @Test def scoringRulesAndLanguages(): Unit = {
    val a = Array(Array(0f), Array(1f), Array(2f))
    // Each frame repeated in the second sequence is matched to an equal frame, so the distance is
    // 0.
    assertEquals(0.0, Audio.dtw(a, Array(Array(0f), Array(0f), Array(1f), Array(2f), Array(2f))), 1e-9)
    // Against the single frame 3 the distances are 3, 2 and 1, and their sum 6 is divided by the
    // two lengths 3 + 1 = 4, giving 1.5.
    assertEquals(6.0 / 4, Audio.dtw(a, Array(Array(3f))), 1e-9)
    assertEquals(Seq("English"), ASRParameters.languagesAvailable())
    assertEquals(Nil, ASRParameters.languagesAvailable("no such folder"))
    assertEquals(None, ASRParameters.load("Klingon"))
    val en = ASRParameters.load("English").get
    assertEquals(List("th", "ih", "ng"), en.letterToSoundClass("thing"))
    // The word is looked up in another case, and its phones w er l d give three bigrams.
    assertEquals(List("w er", "er l", "l d"), new corpus.HTKDictionary("configurations/English.dict").ngrams("World", 2))
    val s = new HSEScore(0.5f, 0.25f, Map("phones" -> Map("aa" -> 0.75f), "words" -> Map()))
    val back = Score.hseScore(s.toString)
    // The score read back from its string matches, and its scalar here equals the hscore of 0.5.
    assertEquals((0.5f, 0.25f, Map("aa" -> 0.75f), 0.5), (back.hscore, back.sscore, back.escores("phones"), back.scalar))
    assertEquals("n (not-for-scoring)", Audio("n (not-for-scoring)", dirs).toString)
    // The path is split at the last slash into dir and base, and with no suffix the flag is false.
    assertEquals(("d/e", "f", false), { val x = Audio("d/e/f", dirs); (x.dir, x.base, x.notForScoring) })
  }

  @Test def startSavesReopensAndKeepsProgress(): Unit = {
    val lesson = tmp / "lesson"
    val ex = RepeatExercise()
    // An invalid exercise gives back its validation message and, as the next check shows, writes
    // no descriptor.
    assertTrue(Main.save(ex, lesson).get.contains("Transcript: MISSING"))
    assertEquals(Nil, Main.descriptors(lesson))
    ex.transcript = "hello"
    record(ex.authorInput, "examples/decode/a.wav")
    assertEquals(None, Main.save(ex, lesson))
    assertEquals(None, Main.save(ImageExercise(), lesson))
    // Exercises saved one after another get ids ex1 and ex2 in that order.
    val List(repeat, image) = Main.descriptors(lesson)
    assertEquals(("ex1-repeat", "hello"), { val e = Main.open(repeat, lesson, true).asInstanceOf[RepeatExercise]; (e.exid, e.transcript) })
    assertTrue(image.startsWith("ImageExercise ex2-image"))
    val student = Main.take(repeat, lesson).asInstanceOf[RepeatExercise]
    record(student.studentInput, "examples/telvilix/far.wav")
    // take loads an exercise for the student and keep stores its history, so the next take gets it
    // back.
    Main.keep(student, lesson)
    val again = Main.take(repeat, lesson).asInstanceOf[RepeatExercise]
    assertEquals(student.history.map(_.score.toString), again.history.map(_.score.toString))
    assertEquals(again.history(0).audio.wavfn, again.studentInput.fn)
    // the student window: a second Open of the same exercise keeps this session's attempt
    Main.main(Array("student", lesson))
    import Dialogs.all
    def frame = java.awt.Frame.getFrames.find(f => f.isShowing && f.getTitle == "Student: " + lesson)
    // The window is opened by main and found by its title once it is showing.
    while (frame.isEmpty) Thread.sleep(100)
    // open selects row i of the list and then clicks Open, both on the event thread.
    def open(i: Int) = scala.swing.Swing.onEDTWait { all(frame.get).collectFirst { case l: javax.swing.JList[_] => l.setSelectedIndex(i) }
      all(frame.get).collectFirst { case b: JButton if b.getText == "Open" => b.doClick() } }
    open(0)
    // Wrapping each JComponent gets back the scala.swing exercise that the window is showing.
    val shown = all(frame.get).collect { case c: javax.swing.JComponent => scala.swing.Component.wrap(c) }.collectFirst { case r: RepeatExercise => r }.get
    record(shown.studentInput, "examples/telvilix/close.wav")
    open(0); open(1)
    // The far attempt that keep stored, plus this session's close attempt, make two entries after
    // reopening the exercise and switching away.
    assertEquals(2, Main.take(repeat, lesson).asInstanceOf[RepeatExercise].history.length)
    frame.get.dispose()
  }
}
