package Utils

/**
 * A little class/method that starts an external (Unix) process and then
 * asynchronously drains the process's STDERR (so that the process can't
 * block by trying to write like mad to STDERR).
 */
class StdInOutDaemon(args: Array[String], encoding: String = "UTF8") {
  import java.io._

  val process: Process = (new ProcessBuilder(args: _*)).start()

  // Drain STDERR (we won't be echoing it), on a thread of its own for each daemon.
  new Thread { override def run() {
    // Uses the default charset, not encoding. The loop ends when readLine returns null at end of
    // stream, or when shutdown has closed the stream.
    val errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()))
    var line = "[stderr output follows:]"
    while (line != null) {
      line = try errorStream.readLine() catch { case _: IOException => null }
    }
  }}.start()

  /**
   * Autoflush is on, so each println reaches the process at once.
   */
  val streamToProcess = new PrintStream(process.getOutputStream(), true, encoding)
  val sourceFromProcess = new BufferedReader(new InputStreamReader(process.getInputStream(), encoding))

  def shutdown: Boolean = {
    // Does not wait for the process to exit, and always reports true.
    process.destroy()
    true
  }

}
