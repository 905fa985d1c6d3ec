package decode

import Utils._

/** The decoding options, and the run of the decoding pipes over the corpus's test files. */
trait DecodeSupport {
  val prefix = Arg("", "Folder that the test list's files are named in")
  val srate = Arg(16000f, "Sample rate (Hz) of the audio")
  val decode = Arg("test.list", "List of the audio files (wav, or raw 16-bit little-endian mono) to decode, one a line")
  val outputidx = Arg(1, "Id of the pipe whose output is the decoding")
  val model = Arg("models/decode.nn", "Feed-forward network model file")
  val dictionary = Arg("models/decode.dict", "Pronunciation dictionary (HTK format)")
  val workdir = Arg("work", "Folder of the processors' working directories")

  val decprocess: Arg[String]
  def makeDecodeCorpus(): corpus.HTKCorpus

  def setupDecodeArgs() = Params("prefix" -> prefix, "srate" -> srate, "decode" -> decode, "outputidx" -> outputidx,
    "model" -> model, "dictionary" -> dictionary, "workdir" -> workdir)

  /** Runs the decprocess pipes on the test files, one slice a file; returns each pipe's output by id. */
  def decodeAll(q: JobQueue): Map[Int, Vector[KVP]] = {
    val c = makeDecodeCorpus()
    val pipes = Runner.parsePipes(decprocess, q, workdir)
    // a processor's param takes the decoding option of its name
    val options = setupDecodeArgs()
    for ((_, _, p) <- pipes; s <- p.steps; proc <- s; (k, a) <- proc.params.args if options isDefinedAt k) a.set(options(k).s)
    val info = fe.FEInfo(c.srate)
    Runner.runPipes(pipes, c.testFiles.toVector.map(f => (info, List(f))))
  }
}
