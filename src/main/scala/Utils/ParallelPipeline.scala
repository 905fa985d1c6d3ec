package Utils

/**
this defines a series of operations to perform on a data set<p>

a ParallelPipeline instance internally contains a list of Stages that are run in the order presented<p>

calling the execute method of the ParallelPipeline with a Vector of (Key, Iterable[Slice Values]) pairs will begin<br>
processing the data through the Stages, built using the -> method (or specified in the constructor)<br>
<p>
to combine two ParallelPipelines use the -> operator, this causes data to flow from left to right
*/
class ParallelPipeline(q: JobQueue) extends Pipe {
	op = "->"

	/**
combine two ParallelPipelines, data flows from left to right
	*/
	def ->(other: ParallelPipeline): ParallelPipeline = {
		val ret: ParallelPipeline = new ParallelPipeline(q)
			// The left operand's stages run first; neither operand is modified.
			ret.steps = steps ::: other.steps
		ret
   }

	/**
execute all the Stages of the Pipeline
	*/
	override def execute(in: Vector[(Any, Iterable[Any])]): Vector[(Any, Iterable[Any])] = {
		var prev: Vector[(Any, Iterable[Any])] = in
		steps.foreach(s =>{
			var next: Vector[(Any,Iterable[Any])] = Vector()
			s.foreach(processor => {
				// Every processor starts every slice before the queue runs, so a stage's jobs run
				// together. Slices with a null key/value pair are skipped.
				prev.zipWithIndex.filter( ii => ii != null && ii._1 != null).foreach(tuple => processor.asInstanceOf[ParallelM[Any, Any, Any]].startM(q, tuple._1._2, tuple._2, tuple._1._1))
			})
			if (q.length>0){
				q.run
			}
			s.foreach(processor =>{
				// Collection visits every index, including skipped slices, and passes the whole
				// prev vector.
				for (ii <- 0 until prev.length){
					val r: Iterable[(Any, Iterable[Any])] = processor.asInstanceOf[ParallelM[Any, Any, Any]].collectM(q, prev, ii)
					if (r != null){
						next = next ++ r
					}
				}
			})
			// The next stage's input is each processor's output concatenated in order.
			prev = next
		})

		prev
	}

	/**
constructor to build a single Stage Pipeline
	*/
	def this(q: JobQueue, elt: ParallelM[_, _, _] with Processor) {
		this(q)
		// This(q) leaves steps empty, so the prepend yields exactly one stage.
		steps ::= List(elt)
	}

	/**
constructor to build a single Stage Pipeline
	*/
	def this(q: JobQueue, elt: CombinerM[Any, Any]) {
		this(q)
		steps ::= List(elt)
	}

	/**
constructor to build a single Stage Pipeline
	*/
	def this(q: JobQueue, elt: List[Processor]) {
		this(q)
		steps ::= elt
	}

}
