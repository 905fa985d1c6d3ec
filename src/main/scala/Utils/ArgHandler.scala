package Utils

/**
 * A program whose options are the Args registered in config: "--key value" sets every Arg named
 * key, "--settings file" reads a settings file, and anything else is passed on (in a lenient
 * parse, unknown options and the settings file too, to be read again once all are registered).
 */
trait ArgHandler {
  val program: String
  val config = new Configuration

  def usage = "usage: " + program + " [--key value ...] [--settings file] ...\n" + config

  /** Sets the options in args and returns the other arguments; a bad option prints the usage. */
  def parse(args: Array[String]): Array[String] = parse(args, true)

  def parse(args: Array[String], strict: Boolean): Array[String] = {
    def fail(msg: String) = { System.err.println(msg + "\n" + usage); throw new IllegalArgumentException(msg) }
    def loop(rest: List[String]): List[String] = rest match {
      case "--settings" :: fn :: more => config.readSettings(fn, strict); (if (strict) Nil else List("--settings", fn)) ::: loop(more)
      case opt :: more if opt.startsWith("--") =>
        more match {
          case v :: more2 if config.set(opt.substring(2), v) => loop(more2)
          case v :: more2 if !strict => opt :: v :: loop(more2)
          case _ :: _ => fail("ERROR: unknown option " + opt)
          case Nil => fail("ERROR: option " + opt + " needs a value")
        }
      case x :: more => x :: loop(more)
      case Nil => Nil
    }
    loop(args.toList).toArray
  }
}
