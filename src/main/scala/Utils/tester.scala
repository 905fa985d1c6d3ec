/*
 * Test process whose doit prints its name and params and returns the input unchanged.
 */
package Utils

class tester extends ComposableProcess[String, String] {

  def doit(in: String) = {
    println(s"processing: $name with params = $params")
    in
  }
}
