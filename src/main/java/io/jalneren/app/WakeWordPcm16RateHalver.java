package io.jalneren.app;

/** Halves the sample rate of a PCM16 stream by keeping every other sample across calls. */
final class WakeWordPcm16RateHalver {

  /**
   * Parity carries across calls, so chunk edges do not shift the kept samples.
   */
  private boolean takeNext = true;

  synchronized short[] accept(short[] input, int count) {
    if (input == null || count <= 0) return new short[0];
    int readable = Math.min(count, input.length);
    // This is an upper bound: after a 3-sample chunk that keeps 2, the next chunk starts by
    // skipping.
    short[] output = new short[(readable + 1) / 2];
    int writeIndex = 0;
    for (int index = 0; index < readable; index++) {
      if (takeNext) {
        output[writeIndex++] = input[index];
      }
      takeNext = !takeNext;
    }
    if (writeIndex == output.length) return output;
    short[] trimmed = new short[writeIndex];
    System.arraycopy(output, 0, trimmed, 0, writeIndex);
    return trimmed;
  }

  synchronized void reset() {
    takeNext = true;
  }
}
