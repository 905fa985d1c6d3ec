package Utils

import java.io._

/**
 * A step of a pipe: named, numbered within its pipe, with its own params and working directory.
 */
abstract class Processor {
  var name: String = getClass.getSimpleName
  var idx: Int = 0
  var params = new Params
  var dir: String = name
  var log: Log = new Log

  /** Opens the file that fn makes of name for writing. */
  def getStream(name: String, fn: String => String): FileOutputStream = new FileOutputStream(fn(name))
  def withStream[T](name: String, fn: String => String)(block: FileOutputStream => T): T = {
    val s = getStream(name, fn)
    try block(s) finally s.close()
  }

  def getPrintStream(name: String, enc: String, fn: String => String): PrintStream = new PrintStream(getStream(name, fn), true, enc)
  def withPrintStream[T](name: String, enc: String, fn: String => String)(block: PrintStream => T): T = {
    val s = getPrintStream(name, enc, fn)
    try block(s) finally s.close()
  }

  override def toString = name
}
