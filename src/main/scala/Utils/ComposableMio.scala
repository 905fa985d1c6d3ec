package Utils

import scala.io.Source

/**  Meta Trait for Composable process.
  *
  * A composable process is one which can be composed with another composable process.
  */

trait ComposableMio[X, M, Y]{
  def startup(): Boolean = true
  def shutdown(): Boolean = true

  def doM(input: M): M
  def doitM(input: X, meta: M): Y

  def runProcess(command: String): Int = {

    // Splitting on whitespace keeps no quoting, so an argument containing spaces becomes several
    // arguments.
    val a = command.split("\\s+")
    val p = new java.lang.ProcessBuilder(a: _*)
    p.redirectErrorStream(true)

    val proc = p.start() //starting external process

    // Forward output and error to stdout

    val bufferedSource = Source.fromInputStream(proc.getInputStream)
    // Output is drained before waitFor, so a full pipe cannot block the child.
    for (line <- bufferedSource.getLines){
      println(line)

    }

    proc.waitFor

    bufferedSource.close
    proc.exitValue
  }
}
