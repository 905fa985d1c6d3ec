package Utils

/**  A composable process is one which can be composed with another composable process.
  */

trait Composable[X, Y] extends ComposableM[X, Any, Y]{

  /**
   * The meta data is dropped, so doit sees only the input.
   */
  def doitM(input: X, meta: Any): Y = doit(input)
  def doit(input: X): Y
}
