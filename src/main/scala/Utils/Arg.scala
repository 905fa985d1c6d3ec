package Utils

/** An option value with its description; set from text through its reader. */
class Arg[T](var v: T, val desc: String = "")(implicit rw: ArgRW[T]) {
  def set(text: String): Unit = v = rw.read(text)

  def s: String = String.valueOf(v)
  def f: Float = s.trim.toFloat
  def i: Int = s.trim.toInt

  override def toString = s
  /** An Arg equals another Arg of the same value, or the plain value itself. */
  override def equals(o: Any) = o match {
    case a: Arg[_] => a.v == v
    case x => x == v
  }
  override def hashCode = v.hashCode
}

object Arg {
  def apply[T](v: T, desc: String)(implicit rw: ArgRW[T]) = new Arg[T](v, desc)
}
