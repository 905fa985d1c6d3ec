package fe

/** Cepstral features of each chunk of audio. */
class CepFE extends Stage[Chunk, Feats] {
  def doit(c: Chunk, info: FEInfo) = Feats(c.fn, c.start, Cepstra.mfcc(c.samples, info))
}
