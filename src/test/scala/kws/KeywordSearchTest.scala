/*
 * Tests keyword search against a local index server started once for the class on a free port and
 * stopped after all tests. Each test gets a search step from a parsed pipe, with parameters
 * pointing at example transcript, dictionary and index files and its log captured. The tests check
 * the logged scores and totals and the fast pass's utterance filter. They also check the second
 * pass's chaining of hits against a threshold and the word index's recall and precision.
 */
package kws

import java.io.{ByteArrayOutputStream, PrintStream}
import java.net.ServerSocket
import org.junit.{AfterClass, Test}
import org.junit.Assert._
import Utils._

object KeywordSearchTest {
  /**
   * Opening a socket on port 0 and closing it yields a port that was free at that moment.
   */
  val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  val server = mongo.IndexServer.start(port, Seq("examples/kws/utts.json", "examples/kws/ngrams.json"))
  @AfterClass def stop(): Unit = server.shutdownNow()
}

class KeywordSearchTest {
  import KeywordSearchTest._

  def search(terms: String): (KeywordSearch, ByteArrayOutputStream) = {
    val out = new ByteArrayOutputStream
    // The step is taken from a parsed one-step pipe, so it gets the same parameters as in a run.
    val ks = Runner.parsePipes("1 = 0 :> kws.KeywordSearch", new JobQueue, "work").head._3.steps.head.head.asInstanceOf[KeywordSearch]
    ks.log = new Log(new PrintStream(out, true))
    for ((k, v) <- Seq("transcript" -> "examples/kws/transcript.txt", "dictionary" -> "examples/kws/dict.txt", "search-terms" -> terms, "port" -> port.toString))
      ks.params(k).set(v)
    ks.initdb
    ks -> out
  }

  @Test def searchLogsScoresAndTotals(): Unit = {
    val (ks, out) = search("cat dog")
    val in: Vector[Iterable[Any]] = Vector(List("x"))
    // combine hands its input back unchanged; the search results appear only in the log.
    assertEquals(in, ks.combine(new JobQueue, in))
    val log = out.toString
    for (line <- Seq("Querying for cat", "Utterance:                   u3   1", "Utterance:                   u2   1",
                     "done. recall = 1.000 (2 of 2), precision = 1.000 (2 of 2)", "Average recall     = 1.000", "TABLE: |||1.000|1.000|"))
      assertTrue(line + " in\n" + log, log contains line)
    try { search("zebra")._1.combine(new JobQueue, in); fail() }
    catch { case e: AssertionError => assertTrue(e.getMessage contains "zebra is not found in the dictionary") }
  }

  @Test def fastpassNeedsEveryLeftPhone(): Unit = {
    val ks = search("")._1
    assertEquals(Set("u2", "u3"), ks.fastpass(ks.utts, List("hh ae", "ae t")).toSet)
    assertEquals(Set("u1", "u2", "u5"), ks.fastpass(ks.utts, List("s ae")).toSet)
    // A phone pair found nowhere gives back all five utterances.
    assertEquals(5, ks.fastpass(ks.utts, List("x")).length)
  }

  @Test def pass2ChainsCompatibleHitsAndCutsAtTheThreshold(): Unit = {
    val ks = search("")._1
    val db = ks.conn.getDB("pass2")
    def hit(s: Float, e: Float, p: Float) = Record("start" -> s, "end" -> e, "p" -> p)
    def hits(h: Record*) = { val l = new com.mongodb.BasicDBList; h.foreach(l.add); l }
    val ng = db.getCollection("ngrams")
    ng.insert(Record("ngram" -> "a b", "utt" -> "good", "hits" -> hits(hit(0f, 1f, -1f))))
    ng.insert(Record("ngram" -> "b c", "utt" -> "good", "hits" -> hits(hit(0.5f, 1.5f, -2f), hit(3f, 4f, 5f))))
    ng.insert(Record("ngram" -> "a b", "utt" -> "weak", "hits" -> hits(hit(0f, 1f, -20f))))
    ng.insert(Record("ngram" -> "b c", "utt" -> "weak", "hits" -> hits(hit(0.5f, 1.5f, -20f))))
    ng.insert(Record("ngram" -> "a b", "utt" -> "apart", "hits" -> hits(hit(0f, 1f, 0f))))
    ng.insert(Record("ngram" -> "b c", "utt" -> "apart", "hits" -> hits(hit(2f, 3f, 0f))))
    val all = List("good", "weak", "apart")
    // good chains overlapping hits scored -1 and -2, weak chains hits scored -20, and apart's hits
    // (0–1 s and 2–3 s) don't chain. A threshold of 20 keeps good and weak.
    assertEquals(List("good", "weak"), ks.pass2(ng, List("a b", "b c"), all, 20f))
    // Tightening the threshold to 10 cuts weak.
    assertEquals(List("good"), ks.pass2(ng, List("a b", "b c"), all, 10f))
    // a one-bigram term is cut at the threshold too
    assertEquals(List("apart", "good"), ks.pass2(ng, List("a b"), all, 10f))
  }

  @Test def wordIndexScoresResults(): Unit = {
    val (scores, totals) = WordIndex("examples/kws/transcript.txt").score("Mat", List("u1", "u2", "nope"))
    assertEquals(List(1, 0, 0), scores)
    assertEquals((1f / 3, 1f / 3), (totals.recall, totals.precision))
    // An empty index with no results gives 0 for both recall and precision.
    assertEquals((0f, 0f), (WordIndex("").score("x", Nil)._2.recall, WordIndex("").score("x", Nil)._2.precision))
  }
}
