package telvilix

import scala.swing.Component
import telvilix.dirs.Dirs

/** An exercise shown to a student: scores an input I as an S, and keeps the student's progress. */
trait Exercise[I, S <: Score] { this: Component =>
  var exid: String

  def score(input: I): S
  /** Readies the student view; false if the exercise can't be taken. */
  def studentInit: Boolean
  /** The student's progress as text, its files kept in folder pd. */
  def sync(pd: String): String
  /** Takes back the progress that sync gave, its files found through d. */
  def restore(data: String, d: Dirs): Unit

  def save(dir: String): String
  def load(desc: String, dir: String, authoring: Boolean): Unit
}

/** An exercise that an author can create and edit. */
trait Author { this: Component =>
  def authorUI: Component
  def setDefaultExID(default: String): Unit
  /** Whether the exercise can be saved, and the reasons as HTML lines. */
  def validation: (Boolean, String) = (true, "<html>")
}

/** Makes new exercises of one type and reads and writes their descriptors: "TYPE ID ARGS". */
trait AuthorBuilder {
  val etype: String
  val description: String
  def apply()(implicit dirs: Dirs): Exercise[_, _ <: Score] with Author

  val typeName = getClass.getSimpleName.stripSuffix("$")
  lazy val Descriptor = ("^" + typeName + """\s+(\S+)\s*(.*)$""").r
  def descriptor(id: String, args: String) = typeName + " " + id + " " + args
}
