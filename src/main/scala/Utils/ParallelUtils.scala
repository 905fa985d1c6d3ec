/*
 * Path, naming and file helpers that a Processor uses for each input set. Each input set gets a
 * subdirectory named by its index under the processor's dir. File names, command lines, streams
 * and parameter files are resolved inside that subdirectory through fn, so callers pass only bare
 * names.
 */
package Utils

import java.io._ 

import scala.collection._

trait ParallelUtils {
  // The self-type lets this trait be mixed only into a Processor, whose members it calls: dir,
  // name, idx, exe, script, params and the stream helpers.
  self :Processor =>

  // working directory of one input set, below the processor's own directory
  def dir(inputIdx :Int) :String = s2path(dir) / inputIdx
  def fn(inputIdx :Int, base :String) :String = s2path(dir(inputIdx)) / base
  /**
   * Joins with a literal slash rather than the s2path / operator, so forwardFn(2, "a.txt") is
   * dir(2) followed by "/a.txt".
   */
  def forwardFn(inputIdx :Int , base: String): String = s"${dir(inputIdx)}/$base"

  /**
   * For example, name "align", idx 3 and inputIdx 1 give "align-3-set-1".
   */
  protected def jobName(inputIdx :Int) = s"$name-$idx-set-$inputIdx"
  /**
   * The executable comes first, then each file resolved by fn in the given order, all joined by
   * spaces. An empty files list yields just exe(bin).
   */
  protected def command(inputIdx :Int, bin :String, files :Seq[String]) :String = (exe(bin)::(files.map(fn(inputIdx,_))).toList) mkString " "
  protected def forwardSlashCommand(inputIdx :Int, bin :String, files :Seq[String]) :String = (exe(bin)::(files.map(forwardFn(inputIdx,_))).toList) mkString " "
  protected def scriptCmd(inputIdx :Int, bin :String, files :Seq[String]) :String = (script(bin)::(files.map(fn(inputIdx,_))).toList) mkString " "

  protected def getStream(inputIdx :Int, name :String) :FileOutputStream = getStream(name, fn(inputIdx, (_:String)))
  protected def withStream[T](inputIdx :Int, name :String)(block :FileOutputStream => T) :T = withStream(name, fn(inputIdx, (_:String)))(block)

  protected def getPrintStream(inputIdx :Int, name :String, enc :String) :PrintStream = getPrintStream(name, enc, fn(inputIdx,(_:String)))
  /**
   * When no encoding is given, it defaults to "UTF8".
   */
  protected def getPrintStream(inputIdx :Int, name :String) :PrintStream = getPrintStream(name, "UTF8", fn(inputIdx,(_:String)))
  protected def withPrintStream[T](inputIdx :Int, name :String, enc :String)(block :PrintStream => T) :T = withPrintStream(name, enc, fn(inputIdx,(_:String)))(block)
  protected def withPrintStream[T](inputIdx :Int, name :String)(block :PrintStream => T) :T = withPrintStream(name, "UTF8", fn(inputIdx,(_:String)))(block)

  /**
   * Writes the map through params.print to the named file in this input set's directory with the
   * format tag "ini". makeParams and makeCFG differ only in that tag.
   */
  protected def makeINI(inputIdx :Int, name:String, map:mutable.Map[String, (String, Arg[_] => Any)]) :String = params.print(fn(inputIdx, name), map, "ini")
  protected def makeParams(inputIdx :Int, name:String, map:mutable.Map[String, (String, Arg[_] => Any)]) :String = params.print(fn(inputIdx, name), map, "params")
  protected def makeCFG(inputIdx :Int, name:String, map:mutable.Map[String, (String, Arg[_] => Any)]) :String = params.print(fn(inputIdx, name), map, "cfg")

}
