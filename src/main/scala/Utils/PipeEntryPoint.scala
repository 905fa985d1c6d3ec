package Utils

/** A program whose options are read from the command line before run is called with the rest. */
trait PipeEntryPoint[T] extends ArgHandler {
  def run(args: Array[String]): T

  def ep(args: Array[String]): T = run(parse(args))
}
