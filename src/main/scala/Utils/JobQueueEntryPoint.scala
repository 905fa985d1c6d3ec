package Utils

/** Gives an entry point the queue its pipes run their jobs on. */
trait JobQueueEntryPoint {
  lazy val q = new JobQueue
}
