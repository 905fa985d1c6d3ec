/*
 * Same bundle as ParallelProcess, with metadata type M added.
 */
package Utils

abstract class ParallelProcessM[X,M,Y] extends Processor with ParallelM[X,M,Y] with ParallelUtils
