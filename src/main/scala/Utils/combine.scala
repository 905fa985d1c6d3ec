/*
 * Merges all input groups into one by concatenating them in order; an empty aggregate makes
 * reduceLeft throw.
 */
package Utils

class combine extends Combiner[String] {
	def combine(q: JobQueue, aggregate: Vector[Iterable[String]]): Vector[Iterable[String]] = Vector( aggregate.reduceLeft((a, b) => a ++ b) )
}
