package Utils

import java.io.PrintStream
import scala.collection.mutable

/** Named Args, in the order they were given. */
class Params {
  val args = mutable.LinkedHashMap[String, Arg[_]]()

  def apply(k: String): Arg[_] = args(k)
  def update(k: String, a: Arg[_]): Unit = args(k) = a
  def isDefinedAt(k: String) = args isDefinedAt k

  /**
   * Writes the entries of map (param -> (name written, value of the param's Arg)) to file fn,
   * one a line: "name=value" (ini), "--name value" (params) or "name: value" (cfg). Returns fn.
   */
  def print(fn: String, map: mutable.Map[String, (String, Arg[_] => Any)], format: String): String = {
    val line = format match {
      case "ini" => (k: String, v: Any) => k + "=" + v
      case "params" => (k: String, v: Any) => "--" + k + " " + v
      case "cfg" => (k: String, v: Any) => k + ": " + v
    }
    val out = new PrintStream(fn, "UTF8")
    try map.foreach { case (k, (name, value)) => out.println(line(name, value(this(k)))) }
    finally out.close()
    fn
  }

  override def toString = args.map { case (k, a) => k + "=" + a }.mkString("{", ", ", "}")
}

object Params {
  def apply(kv: (String, Arg[_])*) = {
    val p = new Params
    kv.foreach { case (k, a) => p(k) = a }
    p
  }
}
