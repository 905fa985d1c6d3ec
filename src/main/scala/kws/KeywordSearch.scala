/*
 * Runs a keyword-search evaluation as a job-queue combine step. It loads the reference transcript
 * and the HTK pronunciation dictionary, then for each search term narrows the utterances with
 * fastpass and rescores them with pass2, both on the term's dictionary bigrams. kwsTest times and
 * scores every query.
 */
package kws

import Utils._

import corpus._

class KeywordSearch extends Combiner[Any] with DBSupport with SearchSupport {
  params("transcript") = Arg("", "Transcript of the indexed data set (for scoring)")
  params("dictionary") = Arg("", "Pronunciation dictionary for lookup of search terms (HTK format)")
  params("search-terms") = Arg("", "A space-separated list of terms on which to perform testing")
  params("pass2-threshold") = Arg(15f, "Second pass threshold per ngram")

  def combine(q:JobQueue, aggregate:Vector[Iterable[Any]]) = {
    // An empty transcript path is allowed; any other path must name an existing file.
    assert (params("transcript") == "" || params("transcript").s.existe, "ERROR: Unable to read supplied transcript: " + params("transcript"))

    initdb
    val truth = WordIndex(params("transcript"))
    val dict = new HTKDictionary(params("dictionary"))
    val terms = params("search-terms").split("\\s+")

    val query =
      (w:String) => {
        log("INFO", "Querying for %s", w)
        assert (dict isDefinedAt w, "ERROR: " + w + " is not found in the dictionary: " + params("dictionary"))
        pass2(ngrams, dict.ngrams(w, 2), fastpass(utts, dict.ngrams(w, 2)), params("pass2-threshold").f)
      }

    try kwsTest(terms, truth, query)
    finally conn.close
    aggregate
  }
}
