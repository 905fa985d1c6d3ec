package Utils

/**
prints to the terminal/stdout to provide a view of the data as it is flowing through the processes
*/
class printer extends Combiner[String] with Composable[String, String] {
  name = "UniversalPrinter"
  def doit(in: String) = {
    println( "output: " + in.trim )
    in
  }
  def combine(q: JobQueue, aggregate: Vector[Iterable[String]]): Vector[Iterable[String]]  = {
   // All slices merge into one and each line is printed; an empty aggregate throws.
   Vector(  aggregate.reduceLeft((a, b) => a ++ b).map(x => doit(x) ) )
  }
	
}
