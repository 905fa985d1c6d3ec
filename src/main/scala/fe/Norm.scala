package fe

/** Mean and variance normalisation of each chunk's features. */
class Norm extends Stage[Feats, Feats] {
  def doit(f: Feats, info: FEInfo) = f.copy(frames = Cepstra.cmvn(f.frames))
}
