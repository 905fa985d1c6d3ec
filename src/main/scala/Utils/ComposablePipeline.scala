/*
 * Chains single-processor steps into one pair of functions: one transforms the metadata and one
 * transforms each item. Each step's item function gets the metadata as the earlier steps left it.
 * Execute builds this pair for each input.
 */
package Utils

class ComposablePipeline extends Pipe {
  op = "*"

  def this(elt: ComposableM[_, _, _] with Processor) {
    this()
    steps = List(elt) :: this.steps
  }

  def this(elt: List[Processor]) {
    this()
    steps = elt.map{x => List(x.asInstanceOf[ComposableM[_, _, _] with Processor])} ::: this.steps
  }

  override def shutdown: Boolean = {
      steps.foldLeft[Boolean] (true) ((a: Boolean, b :List[Processor]) => a && b.head.asInstanceOf[ComposableMio[_, _, _]].shutdown)
  }

  def composeF(meta : Any) : (Any => Any, Any => Any)   = {
    var f : Any => Any = {x => x}
    var m :  Any => Any = {x => x}
    var mres : Any = meta

    for (pr <- steps) {
      assert(pr.length == 1)
      val p = pr.head.asInstanceOf[ComposableM[Any, Any, Any]]
      p.startup()
      m = {o: Any => p.doM(o)} compose m
      val pm = mres
      // pm is captured before mres advances, so each step's doitM sees only the metadata produced
      // by the steps before it.
      f = {x : Any =>  p.doitM(x,pm)} compose f
      mres = p.doM(mres)
    }
    m -> f
  }

  /* should be the only thing we need to inplement */
  override def execute(in: Vector[KVP]) = in.map{case (m,x) => {
    // Composition, including each step's startup, runs again for every input pair. Items that end
    // as null are filtered lazily.
    val (m_f, f) = composeF(m)
    (m_f(m) , x.view.map{f} filter { _ != null})}}
}
