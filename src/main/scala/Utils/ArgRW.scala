package Utils

/** Reads an Arg's value from its command-line or settings-file text. */
trait ArgRW[T] {
  def read(s: String): T
}

object ArgRW {
  def apply[T](f: String => T): ArgRW[T] = new ArgRW[T] { def read(s: String) = f(s) }

  implicit val readString: ArgRW[String] = ArgRW(s => s)
  implicit val readInt: ArgRW[Int] = ArgRW(_.trim.toInt)
  implicit val readFloat: ArgRW[Float] = ArgRW(_.trim.toFloat)
}
