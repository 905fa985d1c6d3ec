package Utils

import java.util.concurrent.{Callable, Executors}
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * Named shell commands, run on this machine by run: several at once, then waits for all of them.
 */
class JobQueue(val slots: Int = Runtime.getRuntime.availableProcessors) {
  private val jobs = ArrayBuffer[(String, String)]()

  def add(name: String, command: String): Unit = synchronized { jobs += name -> command }
  def length: Int = synchronized { jobs.length }

  /** Runs and empties the queue; throws naming every command that failed. */
  def run: Unit = {
    val todo = synchronized { val t = jobs.toList; jobs.clear(); t }
    val pool = Executors.newFixedThreadPool(math.max(1, slots))
    try {
      val codes = pool.invokeAll(todo.map { case (name, command) => new Callable[(String, Int)] {
        def call = name -> new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor()
      } }.asJava).asScala.map(_.get)
      val failed = codes.filter(_._2 != 0)
      if (failed.nonEmpty)
        throw new RuntimeException("ERROR: job(s) failed: " + failed.map { case (n, c) => n + " (exit " + c + ")" }.mkString(", "))
    } finally pool.shutdown()
  }
}
