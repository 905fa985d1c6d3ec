/*
 * Checks the Utils toolkit end to end against files in a fresh temporary folder. It covers parsing
 * and running pipe descriptions, including composed and parallel steps and refused descriptions.
 * It also covers the job queue running shell commands, options and settings files, parameter
 * printing formats, and the daemon, line-reader and path helpers.
 */
package Utils

import java.io._
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import org.junit.Test
import org.junit.Assert._
import scala.collection.mutable

class UtilsTest {
  val tmp = Files.createTempDirectory("utils").toString

  /**
   * Writes text as UTF-8, gzipped when gz is set, and returns the full path for readers to open.
   */
  def write(fn: String, text: String, gz: Boolean = false): String = {
    val f = tmp / fn
    val out = new OutputStreamWriter(if (gz) new GZIPOutputStream(new FileOutputStream(f)) else new FileOutputStream(f), "UTF8")
    out.write(text); out.close()
    f
  }

  @Test def runnerRunsComposedAndParallelPipes(): Unit = {
    val files = Seq(write("one.txt", "hello world\nfoo 50%\n"), write("two.txt.gz", "oh hi\n", gz = true))
    // Pipe 1 reads the input files (pipe 0) through composed steps; pipe 2 reads pipe 1's output
    // through test2 and then two branches joined by combine.
    val pipes = Runner.parsePipes("1 = 0 :> Utils.a * Utils.b * Utils.printer; 2 = 1 :> Utils.test2 -> Utils.c + Utils.d -> Utils.combine -> Utils.printer", new JobQueue, tmp / "work")
    assertEquals("test2 -> c + d -> combine -> UniversalPrinter", pipes(1)._3.toString)
    val out = Runner.runPipes(pipes, Runner.fileInput(files))
    assertEquals(List("HellO wOrld", "fOO 50%", "OH Hi"), out(1).flatMap(_._2).toList)
    // Each line carries the step and file index it passed through, with all of c's outputs listed
    // before d's.
    assertEquals(List("input[c-0]: input[test2-0]: HellO wOrld", "input[c-0]: input[test2-0]: fOO 50%", "input[c-1]: input[test2-1]: OH Hi",
      "input[d-0]: input[test2-0]: HellO wOrld", "input[d-0]: input[test2-0]: fOO 50%", "input[d-1]: input[test2-1]: OH Hi"), out(2).flatMap(_._2).toList)
    // Step work folders are laid out as work/pipeN/step-index/file number.
    assertTrue((tmp / "work" / "pipe2" / "test2-0" / "1" / "test.out").existe)
    // each composed step sees the metadata as it reached that step
    class Tag(t: String) extends ComposableProcessM[String, String, String] {
      override def doM(m: String) = m + t
      def doitM(x: String, m: String) = x + "@" + m
    }
    val (m, xs) = new ComposablePipeline(List(new Tag("1"), new Tag("2"))).execute(Vector("m" -> List("x"))).head
    // Tag("1") turns metadata "m" into "m1" and Tag("2") turns it into "m12". The data sees each
    // step's incoming metadata: "x" becomes "x@m" and then "x@m@m1".
    assertEquals(("m12", List("x@m@m1")), (m, xs.toList))
  }

  @Test def badDescriptionsAreRefused(): Unit = {
    for (bad <- Seq("1 = 0 :> Utils.nope", "1 = Utils.a", "1 = 0 :> Utils.a * Utils.nope")) {
      // An unknown step class or a pipe with no input pipe must be refused while parsing, with a
      // message starting "ERROR:".
      try { Runner.parsePipes(bad, new JobQueue, tmp); fail(bad) }
      catch { case e: IllegalArgumentException => assertTrue(e.getMessage, e.getMessage.startsWith("ERROR:")) }
    }
    // Pipe 1 names pipe 2 as its input, which is not available, and running must say so.
    try { Runner.runPipes(Runner.parsePipes("1 = 2 :> Utils.printer", new JobQueue, tmp), Vector()); fail() }
    catch { case e: IllegalArgumentException => assertTrue(e.getMessage.contains("pipe 2")) }
  }

  @Test def jobQueueRunsCommandsAndReportsFailures(): Unit = {
    // The queue runs two commands at a time; after run it is empty and each command's redirect has
    // written its file.
    val q = new JobQueue(2)
    for (i <- 1 to 3) q.add("job" + i, "echo " + i + " > " + (tmp / i))
    q.run
    assertEquals(0, q.length)
    assertEquals(List("2"), new EagerFileLines[String](tmp / 2).toList)
    q.add("good", "true"); q.add("bad", "exit 3")
    // The failure report names only the failed job and its exit status, not the job that
    // succeeded.
    try { q.run; fail() } catch { case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.contains("bad (exit 3)") && !e.getMessage.contains("good")) }
  }

  @Test def argsAreReadFromOptionsAndSettings(): Unit = {
    val n = Arg(3, "count")
    val t = new Arg(1.5f)
    val s = Arg("", "name")(ArgRW.readString)
    val h = new ArgHandler { val program = "t" }
    h.config += "A" -> Params("n" -> n)
    h.config += "A" -> Params("t" -> t)
    h.config += "B" -> Params("n" -> s)
    assertEquals(List("in.txt"), h.parse(Array("--n", "7", "in.txt", "--t", "2.5")).toList)
    // One "--n 7" set both Args registered as n, in sections A and B, so the string Arg reads "7"
    // too.
    assertEquals((7, 2.5f, "7"), (n.i, t.f, s: String))
    assertTrue(s == "7")
    h.config.readSettings(write("s.cfg", "# settings\n[A]\nn = 9 # nine\n[B]\nn = x y\n"))
    // A settings file assigns per section: A's n becomes 9 with its "#" comment stripped, and B's
    // n keeps the space in "x y".
    assertEquals((9, "x y"), (n.v, s.s))
    for (bad <- Seq(Array("--nope", "1"), Array("--n"), Array("--n", "x")))
      try { System.setErr(new PrintStream(new ByteArrayOutputStream)); h.parse(bad); fail(bad.mkString(" ")) }
      catch { case _: IllegalArgumentException => } finally System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)))
    // A setting before any section header is refused.
    try { h.config.readSettings(write("bad.cfg", "m = 1\n")); fail() } catch { case _: IllegalArgumentException => }
    Runner.parse(Array("--settings", write("r.cfg", "pipes = 1 = 0 :> Utils.c\n[pipe 1: Utils.c-0]\nccc = x\n")))
    assertEquals("x", Runner.config.sections("pipe 1: Utils.c-0")("ccc").toString)
  }

  @Test def paramsPrintInTheirFormats(): Unit = {
    val p = new test2
    p.dir = tmp
    p.params = Params("rate" -> Arg(16000, "rate"), "name" -> new Arg("x"))
    (tmp / 0).mkdirs
    // Each parameter maps to an output key and a formatter, e.g. rate 16000 / 1000 prints as 16.
    val map = mutable.LinkedHashMap[String, (String, Arg[_] => Any)]("rate" -> ("SRATE", _.i / 1000), "name" -> ("NAME", _.s))
    val helpers = Map("ini" -> "SRATE=16\nNAME=x", "params" -> "--SRATE 16\n--NAME x", "cfg" -> "SRATE: 16\nNAME: x")
    for ((format, text) <- helpers)
      assertEquals(text, new EagerFileLines[String](p.params.print(p.fn(0, format), map, format)).mkString("\n"))
  }

  @Test(timeout = 20000) def libraryCalls(): Unit = {
    // one more daemon than the cores, each filling its stderr pipe before it answers
    for (d <- (0 to Runtime.getRuntime.availableProcessors).map(_ => new StdInOutDaemon(Array("sh", "-c", "head -c 200000 /dev/zero >&2; cat"))).reverse) {
      d.streamToProcess.println("ping")
      assertEquals("ping", d.sourceFromProcess.readLine())
      assertTrue(d.shutdown)
    }

    assertEquals(List("a", "b"), new EagerFileLines[String](write("l.gz", "a\nb\n", gz = true)).toList)
    assertEquals(List(1, 2), new EagerFileLines[Int](write("n.txt", "1\n2\n"), maker = _.toInt).toList)
    assertEquals(List("x", "y"), new EagerStreamLines[String](new FileInputStream(write("s.txt", "x\ny"))).toList)

    val c = new tester
    assertEquals(0, c.runProcess("true"))
    assertEquals(1, c.runProcess("false"))
    assertEquals("a" + File.separator + "b", "a" / "b")
    // An empty left side gives the right name alone, with no separator.
    assertEquals("b", "" / "b")
    assertEquals("x-2.txt", "x-%d.txt" % 2)
  }
}
