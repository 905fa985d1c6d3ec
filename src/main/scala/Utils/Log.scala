package Utils

import java.io.PrintStream

/** Writes "LEVEL: message" lines; the message is a format string with its arguments. */
class Log(out: PrintStream = System.out) {
  def apply(level: String, fmt: String, args: Any*): Unit =
    out.println(level + ": " + (if (args.isEmpty) fmt else fmt.format(args: _*)).replaceAll("\\s+$", ""))

  def apply(msg: String): Unit = apply("INFO", msg)
}
