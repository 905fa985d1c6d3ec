/*
 * Bundles Processor, Parallel and ParallelUtils into one abstract base.
 */
package Utils

abstract class ParallelProcess[X,Y] extends Processor with Parallel[X,Y] with ParallelUtils
