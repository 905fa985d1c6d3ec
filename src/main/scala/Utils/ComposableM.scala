/*
 * Supplies a pass-through default for doM, leaving only doitM abstract.
 */
package Utils

trait ComposableM[X, M, Y] extends ComposableMio[X, M, Y]{

  /**
   * Returns the meta data unchanged; Composable inherits this default without overriding it.
   */
  def doM(input: M): M = input
}
