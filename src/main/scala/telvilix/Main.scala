/*
 * Runs the lesson tool in one window. Each descriptor line picks its builder by type name; the
 * builder makes the exercise, which is loaded and shown either as an author form or as a student
 * view. Saving writes the exercise back into lesson.txt under its id. In student mode an
 * exercise's attempts are read from its progress file when it opens and written back when another
 * opens or the window closes.
 */
package telvilix

import scala.swing._
import scala.swing.event._
import java.io.File
import org.apache.commons.io.FileUtils
import Utils._
import telvilix.dirs.Dirs

/**
 * The program: "author LESSON" creates and edits exercises saved in folder LESSON (their
 * descriptors in LESSON/lesson.txt); "student LESSON" takes them, the attempts kept in
 * LESSON/progress.
 */
object Main {
  type Ex = Component with Exercise[_, _ <: Score] with Author
  val builders = Seq[AuthorBuilder](ImageExercise, RepeatExercise, MultiRefRepeatExercise)

  def lessonFile(lesson: String) = new File(lesson / "lesson.txt")
  def descriptors(lesson: String): List[String] =
    // Blank lines are dropped, so the count used for default ids counts only real descriptors; a
    // missing lesson file gives an empty lesson.
    if (lessonFile(lesson).exists) new EagerFileLines[String](lessonFile(lesson).getPath).filter(_.trim != "").toList else Nil

  /** The exercise a descriptor describes, loaded from the lesson. */
  def open(desc: String, lesson: String, authoring: Boolean)(implicit dirs: Dirs): Ex = {
    // The first builder whose descriptor pattern matches the trimmed line wins, so the order of
    // builders decides between overlapping type names.
    val b = builders.find(_.Descriptor.findFirstIn(desc.trim).isDefined).getOrElse(throw new IllegalArgumentException("ERROR: no exercise type reads " + desc))
    val ex = b().asInstanceOf[Ex]
    ex.load(desc, lesson, authoring)
    ex
  }

  /** Saves a valid exercise into the lesson (its descriptor replaces the one of the same id); else gives the reasons. */
  def save(ex: Ex, lesson: String): Option[String] = ex.validation match {
    case (false, reasons) => Some(reasons)
    case _ =>
      val others = descriptors(lesson)
      // The default id follows the descriptor count, e.g. three descriptors already saved give
      // "ex4".
      ex.setDefaultExID("ex" + (others.length + 1))
      val desc = ex.save(lesson)
      val id = desc.split("\\s+")(1)
      // The id is the second whitespace-separated field, e.g. "ImageExercise ex4 ..." gives "ex4".
      // Any older line with that id is dropped and the new one is appended last.
      FileUtils.writeLines(lessonFile(lesson), "UTF8", java.util.Arrays.asList(others.filter(_.split("\\s+")(1) != id) :+ desc: _*))
      None
  }

  def progressFile(ex: Ex, lesson: String) = new File(lesson / "progress" / (ex.exid + ".txt"))

  /** The exercise readied for the student, with the attempts kept before. */
  def take(desc: String, lesson: String)(implicit dirs: Dirs): Ex = {
    val ex = open(desc, lesson, false)
    // The recordings are read relative to lesson/progress, the same folder keep passes to sync, so
    // the descriptors sync wrote resolve back to the copied files.
    if (progressFile(ex, lesson).exists) ex.restore(FileUtils.readFileToString(progressFile(ex, lesson), "UTF8"), dirs.copy(tmp = lesson / "progress"))
    ex.studentInit
    ex
  }

  def keep(ex: Ex, lesson: String): Unit = FileUtils.writeStringToFile(progressFile(ex, lesson), ex.sync(lesson / "progress"), "UTF8")

  def main(args: Array[String]): Unit = {
    require(args.length == 2 && Set("author", "student")(args(0)), "usage: telvilix.Main author|student LESSON_FOLDER")
    val lesson = args(1)
    implicit val dirs = Dirs(lesson, System.getProperty("java.io.tmpdir"), lesson, new Log)
    lesson.mkdirs
    val author = args(0) == "author"
    Swing.onEDT(new MainFrame {
      title = (if (author) "Author: " else "Student: ") + lesson
      var current: Ex = null
      val view = new BorderPanel
      val list = new ListView(descriptors(lesson))
      // ex is taken only after the current exercise's progress is kept
      def show(ex: => Ex) = {
        // Because ex is by-name, the old exercise's progress is written before the new one is
        // opened and its own progress restored.
        if (current != null && !author) keep(current, lesson)
        current = ex
        view.layout(if (author) current.authorUI else current) = BorderPanel.Position.Center
        view.revalidate(); view.repaint()
      }
      val kinds = new ComboBox(builders.map(_.etype)) { tooltip = builders.head.description }
      listenTo(kinds.selection)
      // The tooltip follows the selected kind, indexed the same way as builders.
      reactions += { case SelectionChanged(`kinds`) => kinds.tooltip = builders(kinds.selection.index).description }
      val tools = new FlowPanel(FlowPanel.Alignment.Left)(new Button(Action(if (author) "Edit" else "Open") {
        list.selection.items.headOption.foreach(d => show(if (author) Main.open(d, lesson, true) else take(d, lesson)))
      }))
      if (author) tools.contents ++= Seq(kinds, new Button(Action("New") { show(builders(kinds.selection.index)().asInstanceOf[Ex]) }),
        new Button(Action("Save") {
          if (current != null) save(current, lesson) match {
            case Some(reasons) => Dialog.showMessage(view, reasons, "Not saved", Dialog.Message.Warning)
            case None => list.listData = descriptors(lesson)
          }
        }))
      contents = new BorderPanel {
        layout(tools) = BorderPanel.Position.North
        layout(new ScrollPane(list) { preferredSize = new Dimension(250, 400) }) = BorderPanel.Position.West
        layout(view) = BorderPanel.Position.Center
      }
      // Progress is also kept on close; in author mode nothing is written until Save.
      override def closeOperation() = { if (current != null && !author) keep(current, lesson); super.closeOperation() }
      size = new Dimension(1100, 700)
      visible = true
    })
  }
}
