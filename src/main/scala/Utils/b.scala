package Utils

/**
tester with a twist
*/
class b extends tester {
  override def doit(in: String): String = {
    super.doit(in)
    // The result of super.doit is discarded. The "h" pattern is a regex and matches only lowercase
    // h.
    return in.replaceAll("h", "H")
  }
}
