package decode;

/**
  Entry point for an "experiment".
  This connects the FE and decoding components.

  See [[decode.DecodeSupport]] for details on decoding arguments
*/
object edriver extends Utils.ArgHandler with Utils.JobQueueEntryPoint with Utils.PipeEntryPoint[(fe.FEInfo, Iterable[DecoderOutput])] with DecodeSupport with Utils.EmailSupport
{
  val program = "decode"
  val decprocess = new Utils.Arg(
    "1 = 0   :> decode.Splitter -> fe.CepFE -> fe.Norm -> fe.NN -> decode.HybridDecode"
    ,"Decoding process description")
  val name = new Utils.Arg(""
    ,"Experiment Name (should be non-numeric)")
  val desc = new Utils.Arg(""
    ,"A verbose description for this run")

  config += "Decoding Options"         -> setupDecodeArgs()
  config += "Processing Stages"        -> Utils.Params("decprocess" -> decprocess)
  config += "E-mail Experiment Options"-> Utils.Params("name" -> name, "desc" -> desc)

  /**
    * Uses arguments to build a corpus with just the fields necessary for decoding
  */
  def makeDecodeCorpus() = new corpus.HTKCorpus(
    prefix = prefix.s,
    srate = srate.f,
    train = null,
    test = decode.s
  )

  def run(args:Array[String]) = 
  {
    val out = decodeAll(q)
    // Only the pipe with id outputidx is used. Its first result supplies the FEInfo, and the
    // DecoderOutputs of all its results are concatenated in order. reduceLeft throws if that
    // pipe's result list is empty.
    assert(out.isDefinedAt(outputidx.i), "ERROR: decode process did not have a pipe with id = "+outputidx+" that generated output.")
    // if we have output to combine do it here
    (out(outputidx.i).head._1.asInstanceOf[fe.FEInfo] -> out(outputidx.i).map(_._2.asInstanceOf[Iterable[DecoderOutput]]).reduceLeft[Iterable[DecoderOutput]](_ ++ _))
  }

  /** Prints the words and phones decoded in each file, with their times, and mails them where asked. */
  def main(args: Array[String]): Unit = {
    val summary = layerTranscript(ep(args)._2).toList.sortBy(_._1).map { case (f, layers) =>
      f + ":\n" + List("words", "phones").map(k => "  " + k + ": " + layers(k).mkString(" | ")).mkString("\n")
    }.mkString("\n")
    println(summary)
    mailResults(summary)
  }
}
