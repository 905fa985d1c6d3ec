/** Transcripts, dictionaries and corpora of speech. */
package object corpus {
  val wordsOnly: Arc => Boolean = _.kind == "word"
  val phonesOnly: Arc => Boolean = _.kind == "phone"
}
