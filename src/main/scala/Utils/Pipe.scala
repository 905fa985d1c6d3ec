package Utils
/**
abstract class that defines the operations a pipe needs to implement<p>
 */
abstract class Pipe () {
	/**
	controls how the steps list is 'pretty printed'
	 */
	var op: String = ""
	/**
	holds the list of processes this pipe will run
	 */
	var steps = List[List[Processor]]()

	def execute(in: Vector[(Any, Iterable[Any])]): Vector[(Any, Iterable[Any])]
	def shutdown(): Boolean = { true }
	/**
	 * Processors within a step join with " + " and steps join with op, giving for example "a + b
	 * -> c".
	 */
	def toStringList(): List[String] = steps.map(s=>s.mkString(" + "))
	override def toString(): String = {
		toStringList.mkString(" " + op + " ")
	}
}
