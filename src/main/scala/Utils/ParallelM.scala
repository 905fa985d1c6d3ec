/*
 * Adds no members to ParallelMio; it gives that trait a second name.
 */
package Utils

trait ParallelM[X, M, Y] extends ParallelMio[X, M, Y]
