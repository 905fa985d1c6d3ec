import java.io.File

package object Utils {

  /**
    * Class representing a file path
    * @param s the path as string
    */

  class Path(s: String) {
    /**
      * Joins two paths
      * @param o the path to be joined
      * @return the path as string
      */

    def /(o: String): String = {
      // An empty base yields o alone, with no leading separator; new Path("a") / "b" gives "a/b"
      // where the separator is "/".
      if (s == "") o else s + File.separator + o
    }

    /**
      * Joins a path with any value
      * @param o the value to be joined, used as its string form
      * @return the path as string
      */

    def /(o: Any): String = {
      // Delegates to the String overload; a null o throws on toString.
      this / (o.toString)
    }

    /**
      * Formats a path
      * @param o arguments to be inserted into the format
      * @return the formatted path as string
      */

    def %(o: Any*): String = {
      /* Format a path */
      s.format(o:_*)
    }

    /** Whether the file or directory exists */
    def existe: Boolean = new File(s).exists
  }

  /** A slice of a pipe: its meta data and its items */
  type KVP = (Any, Iterable[Any])

  implicit def s2path(s: String): Path = new Path(s)
  implicit def s2f(s: String): File = new File(s)
  implicit def arg2s(a: Arg[_]): String = a.s

  /** The machine's kind, such as "linux-amd64" */
  val platform = System.getProperty("os.name").toLowerCase.replaceAll("\\s+", "") + "-" + System.getProperty("os.arch")

  /** The program bin/PLATFORM/bin where it is there, else bin as found on the PATH */
  def exe(bin: String): String = {
    val local = new File(new Path(new Path("bin") / platform) / bin)
    if (local.canExecute) local.getAbsolutePath else bin
  }

  /** A shell script run through sh */
  def script(bin: String): String = "sh " + bin
}
