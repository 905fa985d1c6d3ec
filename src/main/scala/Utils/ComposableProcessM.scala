package Utils

/** A composable process is one which can be composed with another composable process.
  */

abstract class ComposableProcessM[X, M, Y] extends Processor with ComposableM[X, M, Y] {

}
