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
  }
}
