package fe

import Utils._

/**
 * A feed-forward network read from a model file: a line "phones P1 P2 ...", then for each layer a
 * line "layer IN OUT ACT" (ACT: linear, tanh, relu or logsoftmax), IN lines of OUT weights and a
 * line of OUT biases. Its outputs are the phones' scores of each frame.
 */
class NN extends Stage[Feats, Feats] {
  params("model") = Arg("models/decode.nn", "Feed-forward network model file")

  case class Layer(w: Array[Array[Float]], b: Array[Float], act: String)

  lazy val (phones, layers) = {
    val lines = new EagerFileLines[String](params("model")).map(_.trim).filter(l => l != "" && !l.startsWith("#")).toList
    var rest = lines.tail
    val ls = collection.mutable.ArrayBuffer[Layer]()
    while (rest.nonEmpty) {
      val Array("layer", in, out, act) = rest.head.split("\\s+")
      val nums = rest.tail.take(in.toInt + 1).map(_.split("\\s+").map(_.toFloat))
      require(nums.forall(_.length == out.toInt), "ERROR: layer " + rest.head + " of " + params("model") + " needs " + out + " numbers a line")
      ls += Layer(nums.init.toArray, nums.last, act)
      rest = rest.drop(in.toInt + 2)
    }
    (lines.head.split("\\s+").toList.tail, ls.toList)
  }

  def forward(x: Array[Float]): Array[Float] = layers.foldLeft(x) { (v, l) =>
    val y = Array.tabulate(l.b.length)(o => l.b(o) + v.indices.map(i => v(i) * l.w(i)(o)).sum)
    l.act match {
      case "tanh" => y.map(a => math.tanh(a).toFloat)
      case "relu" => y.map(math.max(_, 0f))
      case "logsoftmax" => val m = y.max; val z = m + math.log(y.map(a => math.exp(a - m)).sum).toFloat; y.map(_ - z)
      case _ => y
    }
  }

  def doit(f: Feats, info: FEInfo) = Feats(f.fn, f.start, f.frames.map(forward), phones)
}
