/*
 * Runs any PipeEntryPoint as a program, passing the command-line arguments to ep.
 */
package Utils

trait PipeRunner extends PipeEntryPoint[Unit] {
  def main(args: Array[String]): Unit = ep(args)
}
