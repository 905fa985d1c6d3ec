package Utils

/** A composable process is one which can be composed with another composable process.
  */

abstract class ComposableProcess[X, Y]  extends Processor with Composable[X, Y] {

}
