/*
 * Narrows GeneralAggregator so that both of its type parameters are the same type T.
 */
package Utils

abstract class Combiner[T] extends GeneralAggregator[T, T]
