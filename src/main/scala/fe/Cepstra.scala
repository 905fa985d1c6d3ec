/*
 * Turns audio into feature frames. read decodes a file to float samples. mfcc cuts them into
 * frames of window seconds every shift seconds and passes each through fft, a triangular mel
 * filter bank and a DCT. cmvn normalises a chunk's frames in each dimension.
 */
package fe

import javax.sound.sampled.{AudioFormat, AudioSystem}
import java.io.{BufferedInputStream, DataInputStream, EOFException, FileInputStream}

/** Audio reading and mel-frequency cepstra. */
object Cepstra {
  /** The samples of a WAV file (any format Java Sound reads, channels averaged), or of raw 16-bit little-endian mono. */
  def read(fn: String): Array[Float] = {
    val in = if (fn.toLowerCase.endsWith(".wav")) {
      val a = AudioSystem.getAudioInputStream(new java.io.File(fn))
      val f = a.getFormat
      // Converting the WAV stream to signed 16-bit little-endian, at its own rate and channel
      // count, lets the byte decoding below serve both kinds of input.
      AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate, 16, f.getChannels, true, false), a)
    } else new BufferedInputStream(new FileInputStream(fn))
    val channels = in match { case a: javax.sound.sampled.AudioInputStream => a.getFormat.getChannels case _ => 1 }
    val bytes = try org.apache.commons.io.IOUtils.toByteArray(in) finally in.close()
    // Each sample is two bytes, low byte first, with the low byte masked to 0..255; the channels
    // are averaged, and an incomplete final frame is dropped.
    Array.tabulate(bytes.length / 2 / channels) { i =>
      (0 until channels).map { c => val j = 2 * (i * channels + c); ((bytes(j + 1) << 8) | (bytes(j) & 0xff)).toShort.toFloat }.sum / channels
    }
  }

  /** In-place radix-2 FFT; the length must be a power of two. */
  def fft(re: Array[Double], im: Array[Double]): Unit = {
    val n = re.length
    var j = 0
    // This is a bit-reversal permutation, with j as i's reversed index: for n = 8, index 1 swaps
    // with 4 and 3 with 6.
    for (i <- 1 until n) {
      var bit = n >> 1
      while ((j & bit) != 0) { j ^= bit; bit >>= 1 }
      j |= bit
      if (i < j) { val (r, m) = (re(i), im(i)); re(i) = re(j); im(i) = im(j); re(j) = r; im(j) = m }
    }
    var len = 2
    while (len <= n) {
      val ang = -2 * math.Pi / len
      for (i <- 0 until n by len; k <- 0 until len / 2) {
        val (wr, wi) = (math.cos(ang * k), math.sin(ang * k))
        val (a, b) = (i + k, i + k + len / 2)
        val (xr, xi) = (re(b) * wr - im(b) * wi, re(b) * wi + im(b) * wr)
        re(b) = re(a) - xr; im(b) = im(a) - xi
        re(a) += xr; im(a) += xi
      }
      len <<= 1
    }
  }

  def mel(f: Double) = 2595 * math.log10(1 + f / 700)
  def imel(m: Double) = 700 * (math.pow(10, m / 2595) - 1)

  /** Cepstra of each frame: pre-emphasis, Hamming window, power spectrum, log mel filter bank, DCT. */
  def mfcc(x: Array[Float], info: FEInfo): Array[Array[Float]] = {
    val win = math.round(info.window * info.srate)
    val shift = math.round(info.shift * info.srate)
    var nfft = 1
    // With 16 kHz audio and a 25 ms window, win is 400 samples and nfft is 512.
    while (nfft < win) nfft <<= 1
    // The filter edges are evenly spaced in mel from 0 to half the sample rate and are given as
    // FFT bin positions.
    val edges = Array.tabulate(info.filters + 2)(i => imel(mel(info.srate / 2.0) * i / (info.filters + 1)) * nfft / info.srate)
    // Only whole windows count: one second at 16 kHz with a 160-sample shift gives (16000 - 400) /
    // 160 + 1 = 98 frames.
    val frames = if (x.length < win) 0 else (x.length - win) / shift + 1
    Array.tabulate(frames) { t =>
      val re = new Array[Double](nfft)
      val im = new Array[Double](nfft)
      for (i <- 0 until win) {
        // Pre-emphasis reaches back to the sample before the frame, except at the start of the
        // audio; bins past win stay zero.
        val s = x(t * shift + i) - (if (t * shift + i > 0) 0.97 * x(t * shift + i - 1) else 0.0)
        re(i) = s * (0.54 - 0.46 * math.cos(2 * math.Pi * i / (win - 1)))
      }
      fft(re, im)
      val logE = Array.tabulate(info.filters) { m =>
        val (lo, mid, hi) = (edges(m), edges(m + 1), edges(m + 2))
        val e = (0 to nfft / 2).map { k =>
          val w = if (k <= lo || k >= hi) 0.0 else if (k <= mid) (k - lo) / (mid - lo) else (hi - k) / (hi - mid)
          w * (re(k) * re(k) + im(k) * im(k))
        }.sum
        math.log(math.max(e, 1e-10))
      }
      Array.tabulate(info.ceps)(c => (0 until info.filters).map(m => logE(m) * math.cos(math.Pi * c * (m + 0.5) / info.filters)).sum.toFloat)
    }
  }

  /** Each dimension shifted to mean 0 and scaled to variance 1 over the frames. */
  def cmvn(frames: Array[Array[Float]]): Array[Array[Float]] = if (frames.isEmpty) frames else {
    val dims = frames.head.length
    val mean = Array.tabulate(dims)(d => frames.map(_(d).toDouble).sum / frames.length)
    val sd = Array.tabulate(dims)(d => math.sqrt(math.max(frames.map(f => math.pow(f(d) - mean(d), 2)).sum / frames.length, 1e-10)))
    frames.map(f => Array.tabulate(dims)(d => ((f(d) - mean(d)) / sd(d)).toFloat))
  }
}
