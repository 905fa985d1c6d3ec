/*
 * Finds the utterances that contain a search term and measures how well that works. Ngrams such as
 * "a b" are stored as database records. fastpass picks candidate utterances in one query. pass2
 * then walks the ngrams in order, keeping only utterances whose hits form a compatible chain.
 * kwsTest runs a query per word, scores the results against the truth index and logs averages.
 */
package kws

import Utils._

import com.mongodb._

trait SearchSupport {
  var log:Log

  /**
   * Matches exactly two whitespace-free tokens; ngrams of any other shape are skipped by fastpass.
   */
  val Bigram = """^(\S+)\s+(\S+)$""".r

  // Finds utterances whose bigram fields match the query bigrams, grouped by first word.
  def fastpass(utts:RecordCollection, ngs:List[String]):List[String] = {
    val q = Record()
    val bigrams = collection.mutable.HashMap[String,Set[String]]()
    ngs foreach (_ match {
      case Bigram(l, r) => {
        if (!(bigrams isDefinedAt l)) bigrams(l) = Set[String]()
        bigrams(l) = bigrams(l) + r
      }
      case _ =>
    })

    (bigrams filter ( _ != null )) foreach (t => {
      var (k,v) = t
      val vl = new java.util.ArrayList[String]()
      v foreach (vl add _)
      // Each first word becomes a field whose value must be one of its second words, and all
      // fields sit in one query record, so a candidate must match every one.
      q(k) = Record("$in" -> vl)
    })

    val res = utts find (q, Record("utt" -> 1))
    var ret:List[String] = Nil
    while (res.hasNext) {
      val x = res.next.asInstanceOf[BasicDBObject]
      // Prepending reverses the cursor order, which callers do not rely on.
      ret ::= x.s("utt")
    }

    ret
  }

  // Rescores candidate utterances ngram by ngram, chaining compatible hits,
  // and keeps those scoring within the threshold of the best one.
  def pass2(ngrams:RecordCollection,
            ngs:List[String],
            utts:List[String],
            threshold:Float) = {

    var hits = collection.mutable.HashMap[String,collection.mutable.ArrayBuffer[(Event,Float)]]()
    var hitscore = new collection.mutable.HashMap[String,Float]
    var bscore = Float.MinValue
    (ngs.zipWithIndex filter (_ != null)) foreach (t => {
      var (ng,i) = t
      val q = Record("ngram" -> ng,
                     "utt" -> Record("$in" -> (if (i == 0) utts.toArray else hitscore.keys.toArray)))
      val res = ngrams find (q, Record("utt" -> 1, "hits" -> 1))

      var nhits = collection.mutable.HashMap[String,collection.mutable.ArrayBuffer[(Event,Float)]]()
      var nbest = collection.mutable.HashMap[String,Float]()
      var nbscore = Float.MinValue

      while (res.hasNext) {
        val x = res.next.asInstanceOf[BasicDBObject]
        val (utt, hts) = (x.s("utt"), x.list("hits"))
		hts.toArray foreach (ho => {
          val h = ho.asInstanceOf[BasicDBObject]
          val ev = new Event(h.f("start"), h.f("end"), h.f("p"))
          if (!(nhits isDefinedAt utt)) nhits(utt) = collection.mutable.ArrayBuffer[(Event, Float)]()
          if (i == 0) {
            nhits(utt) += ((ev, ev.p))
            if (ev.p > nbscore) nbscore = ev.p
            if (!(nbest isDefinedAt utt) || ev.p > nbest(utt)) nbest(utt) = ev.p
          } else if (hits isDefinedAt utt) {
            // A new event counts only if it is compatible with a hit from the previous ngram, and
            // it adds to that hit's running score. Utterances with no such hit drop out.
            hits(utt) find (_._1 compat ev) match {
              case Some(hit) => {
                val score = hit._2 + ev.p
                if (score > nbscore) nbscore = score
                nhits(utt) += ((ev, score))
                if (!(nbest isDefinedAt utt) || score > nbest(utt)) nbest(utt) = score
              }
              case _ =>
            }
          }
        })
      }

      // Only this round's hits carry forward, so each chain holds one event per ngram seen so far.
      hits = nhits
      hitscore = nbest
      bscore = nbscore
    })

    var ret = hitscore.keys.toList.sortWith(hitscore(_) > hitscore(_))
    // The margin grows with query length. With threshold 15 and 3 ngrams it is 45, so if the best
    // is -10, an utterance at -50 is kept and one at -60 ends the list.
    ret takeWhile (bscore - hitscore(_) < (ngs.length * threshold))
  }

  def kwsTest(words:Seq[String],
              truth:WordIndex,
              query:String => List[String]) {
      var total = 0L
      var rtotal = 0f
      var ptotal = 0f
      words foreach ((w) => {
        val start = System.nanoTime
        val results = query(w)
        val end = System.nanoTime

        total += end - start
        // Scores line up by position with results, for the zip below.
        val (scores, totals) = truth.score(w, results)

        rtotal += totals.recall
        ptotal += totals.precision

        (results zip scores) foreach {
          case (a,b) => log("INFO", "Utterance: %20s %3s\n", a, b)
        }
        log("INFO", "done. " + totals.toString)
      })

      log("INFO", "--------------------------------------------------------------------------------------")
      // Nanoseconds become seconds, averaged over the words; an empty word list gives NaN.
      log("INFO", "Average query time = %.3f (seconds) \n", (total / 1e9f) / words.length)
      log("INFO", "Average recall     = %.3f\n", rtotal / words.length)
      log("INFO", "Average precision  = %.3f\n", ptotal / words.length)

      log("TABLE", "|||%.3f|%.3f|%.3f|", rtotal / words.length,
                                               ptotal / words.length,
                                               (total / 1e9f) / words.length)
  }
}
