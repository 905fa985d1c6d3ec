package Utils

import scala.collection.mutable

/** Sections of Params; settings are set by key, from the command line or a settings file. */
class Configuration {
  val sections = mutable.LinkedHashMap[String, Params]()

  /** Adds a section, or adds its Params to the section of that name. */
  def +=(section: (String, Params)): Configuration = {
    val (name, params) = section
    if (sections isDefinedAt name) params.args.foreach { case (k, a) => sections(name)(k) = a }
    else sections(name) = params
    this
  }

  def args(key: String): Iterable[Arg[_]] = sections.values.flatMap(_.args.get(key))

  /** Sets every Arg named key; false when none is. */
  def set(key: String, value: String): Boolean = {
    val found = args(key)
    found.foreach(_.set(value))
    found.nonEmpty
  }

  /**
   * Reads "key = value" lines; a "[section]" line limits the following keys to that section,
   * and '#' starts a comment. Unless strict, keys and sections not registered yet are skipped.
   */
  def readSettings(fn: String, strict: Boolean = true): Unit = {
    var section: Option[String] = None
    for (raw <- new EagerFileLines[String](fn); line = raw.replaceAll("#.*", "").trim if line != "") {
      if (line.startsWith("[") && line.endsWith("]")) section = Some(line.substring(1, line.length - 1).trim)
      else line.split("=", 2).map(_.trim) match {
        case Array(k, v) =>
          val found = section.flatMap(sections.get).map(_.args.get(k).toList).getOrElse(if (strict || section.isEmpty) args(k) else Nil)
          require(found.nonEmpty || !strict, "ERROR: unknown setting " + k + " in " + fn)
          found.foreach(_.set(v))
        case _ => throw new IllegalArgumentException("ERROR: bad setting line in " + fn + ": " + raw)
      }
    }
  }

  override def toString = sections.map { case (name, p) =>
    name + ":\n" + p.args.map { case (k, a) => "  --%-20s %s [%s]".format(k, a.desc, a) }.mkString("\n")
  }.mkString("\n")
}
