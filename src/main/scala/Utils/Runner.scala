package Utils

/**
 * The pipeline runner: runs the pipes that --pipes describes over the files named on the command
 * line. Pipe 0 is the input, one slice per file, its lines as the items.
 */
object Runner extends PipeRunner with JobQueueEntryPoint {
  val program = "Utils.Runner"
  val pipes = new Arg("1 = 0 :> Utils.printer", "Pipe descriptions separated by ';': ID = SRC :> P -> P + P (parallel stages) or ID = SRC :> P * P (composed)")
  val workdir = new Arg("work", "Folder that holds the processors' working directories")
  config += "Pipeline Options" -> Params("pipes" -> pipes, "workdir" -> workdir)

  val Description = """^\s*(\d+)\s*=\s*(\d+)\s*:>\s*(.+?)\s*$""".r

  /** Parses pipe descriptions into (id, source id, pipe), creating each processor by its class name. */
  def parsePipes(desc: String, q: JobQueue, workdir: String): List[(Int, Int, Pipe)] =
    desc.split(";").map(_.trim).filter(_ != "").toList.map {
      case Description(id, src, body) =>
        var i = -1
        def make(cls: String): Processor = {
          val p = try Class.forName(cls.trim).newInstance.asInstanceOf[Processor] catch {
            case _: ClassNotFoundException => throw new IllegalArgumentException("ERROR: pipe " + id + " names no processor class: " + cls.trim)
          }
          i += 1
          p.idx = i
          p.dir = workdir / ("pipe" + id) / (p.name + "-" + i)
          p
        }
        val pipe =
          if (body contains "*") new ComposablePipeline(body.split("\\*").toList.map(make))
          else new ParallelPipeline(q) { steps = body.split("->").toList.map(_.split("\\+").toList.map(make)) }
        (id.toInt, src.toInt, pipe)
      case bad => throw new IllegalArgumentException("ERROR: bad pipe description: " + bad)
    }

  /** Runs the pipes in order, each on the output of its source; returns every pipe's output by id. */
  def runPipes(pipes: List[(Int, Int, Pipe)], input: Vector[KVP]): Map[Int, Vector[KVP]] =
    pipes.foldLeft(Map(0 -> input)) { case (out, (id, src, pipe)) =>
      require(out isDefinedAt src, "ERROR: pipe " + id + " reads pipe " + src + ", which has not run before it")
      // items are taken once here, so lazy pipes run now and only once
      val res = pipe.execute(out(src)).map { case (m, x) => (m, x.toList: Iterable[Any]) }
      pipe.shutdown()
      out + (id -> res)
    }

  def fileInput(files: Seq[String]): Vector[KVP] = files.toVector.map(f => (f, new EagerFileLines[String](f)))

  private var built: List[(Int, Int, Pipe)] = Nil

  /** Builds the pipes first, so that the processors' params can be set as options too. */
  override def parse(args: Array[String]): Array[String] = {
    val rest = parse(args, false)
    built = parsePipes(pipes, q, workdir)
    for ((id, _, p) <- built; s <- p.steps; proc <- s) config += ("pipe " + id + ": " + proc.getClass.getName + "-" + proc.idx) -> proc.params
    parse(rest, true)
  }

  def run(files: Array[String]) = {
    files.foreach(f => require(f.existe, "ERROR: no input file " + f))
    runPipes(built, fileInput(files))
  }
}
