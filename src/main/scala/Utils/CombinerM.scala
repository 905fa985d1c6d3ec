/*
 * Aggregator with metadata whose combined output keeps the input element type T.
 */
package Utils

abstract class CombinerM[T,M] extends GeneralAggregatorM[T,M,T]
