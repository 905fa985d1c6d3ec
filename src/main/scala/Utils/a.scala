/*
 * Test subclass that runs tester's doit, then returns the input with each "o" made "O", so "foo"
 * becomes "fOO".
 */
package Utils

class a extends tester {

  override def doit(in: String) = {
    super.doit(in)
    in.replaceAll("o", "O")
  }

}
