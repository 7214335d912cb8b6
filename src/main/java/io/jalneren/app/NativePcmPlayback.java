package io.jalneren.app;

import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plays realtime PCM outputs one after another, creating a sink for each output.
 *
 * <p>Callers may use {@link #begin}, {@link #enqueue}, and the interruption
 * methods from any thread. Sink writes happen only on the internal playback
 * worker. Outputs are strictly ordered, so they cannot interleave. The
 * initial-buffer timeout guarantees forward progress while the prefill size
 * adapts to the sink's buffer capacity.</p>
 */
final class NativePcmPlayback {
  interface Sink {
    int write(byte[] buffer, int offset, int length);
    void play();
    long playbackHeadFrames();
    int underrunCount();
    int capacityBytes();
    String routedDevice();
    void abort();
    void release();
  }

  interface SinkFactory {
    Sink create() throws Exception;
  }

  interface Listener {
    void onPlaybackFinished(Diagnostics diagnostics);
  }

  static final class Progress {
    final String lane;
    final String outputId;
    final boolean active;
    final long currentMs;
    final long durationMs;
    final long bufferedMs;

    Progress(
      String lane, String outputId, boolean active, long currentMs,
      long durationMs, long bufferedMs
    ) {
      this.lane = lane;
      this.outputId = outputId;
      this.active = active;
      this.currentMs = currentMs;
      this.durationMs = durationMs;
      this.bufferedMs = bufferedMs;
    }
  }

  /** Immutable proof and timing snapshot for a native PCM output. */
  static final class Diagnostics {
    final String lane;
    final String outputId;
    final boolean completed;
    final boolean interrupted;
    final String reason;
    final String error;
    final long rawBytesReceived;
    final long pcmBytesReceived;
    final long bytesWritten;
    final long bytesPlayed;
    final long droppedBytes;
    final int writeCalls;
    final int partialWriteCalls;
    final int zeroWriteRetries;
    final int streamUnderruns;
    final int underruns;
    final int sinkCapacityBytes;
    final boolean drainTimedOut;
    final long initialBufferMs;
    final long configuredInitialBufferMs;
    final long maximumInitialWaitMs;
    final long streamDurationMs;
    final long wallDurationMs;
    final String routedDevice;
    final String receivedSha256;
    final String writtenSha256;

    Diagnostics(Output output) {
      lane = output.lane;
      outputId = output.outputId;
      completed = output.complete && !output.interrupted;
      interrupted = output.interrupted;
      reason = output.reason;
      error = output.error;
      rawBytesReceived = output.rawBytesReceived;
      pcmBytesReceived = output.pcmBytesReceived;
      bytesWritten = output.bytesWritten;
      bytesPlayed = output.bytesPlayed;
      droppedBytes = output.droppedBytes;
      writeCalls = output.writeCalls;
      partialWriteCalls = output.partialWriteCalls;
      zeroWriteRetries = output.zeroWriteRetries;
      streamUnderruns = output.streamUnderruns;
      underruns = output.underruns;
      sinkCapacityBytes = output.sinkCapacityBytes;
      drainTimedOut = output.drainTimedOut;
      initialBufferMs = output.initialBufferMs;
      configuredInitialBufferMs = output.configuredInitialBufferMs;
      maximumInitialWaitMs = output.maximumInitialWaitMs;
      streamDurationMs = output.streamDurationMs;
      wallDurationMs = output.wallDurationMs;
      routedDevice = output.routedDevice;
      receivedSha256 = digest(output.receivedDigest);
      writtenSha256 = digest(output.writtenDigest);
    }

    boolean isCompleteAndExact() {
      return completed
        && error.isEmpty()
        && !drainTimedOut
        && droppedBytes == 0
        && pcmBytesReceived > 0
        && pcmBytesReceived == bytesWritten
        && bytesWritten == bytesPlayed
        && receivedSha256.equals(writtenSha256);
    }
  }

  /** Mutable state is confined by the playback lock plus worker ownership. */
  private static final class Output {
    final String lane;
    final String outputId;
    final long sequence;
    final long configuredInitialBufferMs;
    final long maximumInitialWaitMs;
    final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    final MessageDigest receivedDigest = sha256();
    final MessageDigest writtenDigest = sha256();
    int queueOffset;
    long queuedBytes;
    byte[] pendingBytes = new byte[0];
    volatile boolean complete;
    volatile boolean interrupted;
    long completionSettlesAtNanos;
    long rawBytesReceived;
    long pcmBytesReceived;
    long bytesWritten;
    long bytesPlayed;
    long droppedBytes;
    long firstAudioAtNanos;
    long playbackStartedAtNanos;
    int writeCalls;
    int partialWriteCalls;
    int zeroWriteRetries;
    int streamUnderruns;
    int underruns;
    int underrunBaseline;
    int sinkCapacityBytes;
    boolean drainTimedOut;
    long initialBufferMs;
    long streamDurationMs;
    long wallDurationMs;
    String routedDevice = "";
    String reason = "";
    String error = "";

    Output(
      String lane, String outputId, long sequence,
      long configuredInitialBufferMs, long maximumInitialWaitMs
    ) {
      this.lane = lane;
      this.outputId = outputId.isEmpty() ? lane + "-output-" + sequence : outputId;
      this.sequence = sequence;
      this.configuredInitialBufferMs = configuredInitialBufferMs;
      this.maximumInitialWaitMs = maximumInitialWaitMs;
    }
  }

  private static final class Slice {
    final byte[] bytes;
    final int offset;
    final int length;

    Slice(byte[] bytes, int offset, int length) {
      this.bytes = bytes;
      this.offset = offset;
      this.length = length;
    }
  }

  private static final int MAX_ZERO_WRITE_RETRIES = 250;
  private static final long ZERO_WRITE_RETRY_MS = 4;
  private static final long PLAYBACK_HEAD_POLL_MS = 8;
  private static final long DRAIN_GRACE_MS = 1_000;
  private static final long COMPLETION_SETTLE_MS = 750;

  private final Object lock = new Object();
  private final ArrayDeque<Output> outputs = new ArrayDeque<>();
  private final Map<String, Output> activeByLane = new HashMap<>();
  private final Map<String, Output> unsettledByOutput = new HashMap<>();
  private final SinkFactory sinkFactory;
  private final Listener listener;
  private final int sampleRate;
  private final int bytesPerFrame;
  private final int initialBufferBytes;
  private final long maximumInitialWaitMs;
  private Thread worker;
  private long outputSequence;
  private volatile boolean stopping;
  private volatile Sink activeSink;
  private volatile Output playingOutput;

  NativePcmPlayback(
    int sampleRate, int bytesPerFrame, int initialBufferMs,
    int maximumWaitMs, SinkFactory sinkFactory, Listener listener
  ) {
    if (sampleRate <= 0 || bytesPerFrame <= 0) {
      throw new IllegalArgumentException("Invalid PCM format.");
    }
    this.sampleRate = sampleRate;
    this.bytesPerFrame = bytesPerFrame;
    final int requestedBytes =
      sampleRate * bytesPerFrame * Math.max(0, initialBufferMs) / 1000;
    initialBufferBytes = alignToFrame(Math.max(bytesPerFrame, requestedBytes));
    maximumInitialWaitMs = Math.max(0, maximumWaitMs);
    this.sinkFactory = sinkFactory;
    this.listener = listener;
  }

  void start() {
    synchronized (lock) {
      if (worker != null) return;
      stopping = false;
      worker = new Thread(this::run, "OzzzRealtimePlayback");
      worker.start();
    }
  }

  /** Opens a new ordered output unless a matching one is already open. */
  void begin(String laneName, String outputName) {
    synchronized (lock) {
      if (stopping) return;
      final String lane = normalize(laneName, "voice");
      final String outputId = normalize(outputName, "");
      final Output sameUnsettled = matchingUnsettledOutputLocked(lane, outputId);
      if (sameUnsettled != null && !sameUnsettled.interrupted) return;
      final Output current = activeByLane.get(lane);
      if (current != null && !current.complete && !current.interrupted) {
        if (
          outputId.isEmpty() || current.outputId.isEmpty()
            || outputId.equals(current.outputId)
        ) {
          return;
        }
        interruptLocked(current, "superseded");
      }
      createOutputLocked(lane, outputId);
      lock.notifyAll();
    }
  }

  void enqueue(String laneName, String outputName, byte[] pcm) {
    if (pcm == null || pcm.length == 0) return;
    synchronized (lock) {
      if (stopping) return;
      final String lane = normalize(laneName, "voice");
      final String outputId = normalize(outputName, "");
      Output output = matchingUnsettledOutputLocked(lane, outputId);
      if (output == null) output = activeByLane.get(lane);
      if (output == null || output.interrupted) {
        output = createOutputLocked(lane, outputId);
      } else if (
        !outputId.isEmpty() && !output.outputId.isEmpty()
          && !outputId.equals(output.outputId)
      ) {
        if (!output.complete) interruptLocked(output, "superseded");
        output = createOutputLocked(lane, outputId);
      }
      appendLocked(output, pcm);
      lock.notifyAll();
    }
  }

  /** Markers are stream boundaries only; playback continues to the AudioTrack head. */
  void complete(String laneName, String outputName) {
    synchronized (lock) {
      final Output output = matchingOutputLocked(laneName, outputName);
      if (output == null) return;
      output.complete = true;
      output.completionSettlesAtNanos = System.nanoTime()
        + msToNanos(COMPLETION_SETTLE_MS);
      if (activeByLane.get(output.lane) == output) activeByLane.remove(output.lane);
      lock.notifyAll();
    }
  }

  void interrupt(String laneName, String outputName, String reason) {
    final Sink sink;
    synchronized (lock) {
      final Output output = matchingOutputLocked(laneName, outputName);
      if (output == null) return;
      interruptLocked(output, normalize(reason, "interrupted"));
      sink = playingOutput == output ? activeSink : null;
      lock.notifyAll();
    }
    if (sink != null) sink.abort();
  }

  /** Interrupts the active or playing output of a lane, regardless of output identity. */
  void interruptLane(String laneName, String reason) {
    final Sink sink;
    synchronized (lock) {
      final String lane = normalize(laneName, "voice");
      Output output = activeByLane.get(lane);
      if (output == null && playingOutput != null && lane.equals(playingOutput.lane)) {
        output = playingOutput;
      }
      if (output == null) return;
      interruptLocked(output, normalize(reason, "interrupted"));
      sink = playingOutput == output ? activeSink : null;
      lock.notifyAll();
    }
    if (sink != null) sink.abort();
  }

  void stop() {
    final Thread thread;
    final Sink sink;
    synchronized (lock) {
      if (stopping && worker == null) return;
      stopping = true;
      for (Output output : outputs) interruptLocked(output, "service_stopped");
      activeByLane.clear();
      unsettledByOutput.clear();
      sink = activeSink;
      thread = worker;
      lock.notifyAll();
    }
    if (sink != null) sink.abort();
    if (thread != null && thread != Thread.currentThread()) {
      try {
        thread.join(2_500);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      }
    }
    synchronized (lock) {
      if (worker == thread && (thread == null || !thread.isAlive())) worker = null;
    }
  }

  Progress currentProgress() {
    final Output output;
    final Sink sink;
    final long written;
    final long queued;
    final long played;
    final long pcmReceived;
    synchronized (lock) {
      output = playingOutput;
      sink = activeSink;
      if (output == null || sink == null || output.rawBytesReceived <= 0) return null;
      pcmReceived = output.pcmBytesReceived;
      written = output.bytesWritten;
      queued = output.queuedBytes;
      played = output.bytesPlayed;
    }
    final long head;
    try {
      head = Math.max(0, sink.playbackHeadFrames());
    } catch (RuntimeException error) {
      return null;
    }
    final long playedBytes = Math.max(played, Math.min(written, head * bytesPerFrame));
    final long durationBytes = Math.max(pcmReceived, Math.max(written, playedBytes));
    final long bufferedBytes = Math.max(
      playedBytes,
      Math.max(written, pcmReceived - queued)
    );
    return new Progress(
      output.lane,
      output.outputId,
      true,
      bytesToMs(playedBytes),
      bytesToMs(durationBytes),
      bytesToMs(bufferedBytes)
    );
  }

  private void run() {
    try {
      while (true) {
        final Output output = awaitReadyOutput();
        if (output == null) return;
        play(output);
        synchronized (lock) {
          outputs.remove(output);
          removeRoutingLocked(output);
          playingOutput = null;
          activeSink = null;
        }
        if (listener != null && output.rawBytesReceived > 0) {
          listener.onPlaybackFinished(new Diagnostics(output));
        }
      }
    } finally {
      final Sink sink = activeSink;
      if (sink != null) sink.release();
      synchronized (lock) {
        playingOutput = null;
        activeSink = null;
        worker = null;
        lock.notifyAll();
      }
    }
  }

  private Output awaitReadyOutput() {
    synchronized (lock) {
      while (!stopping) {
        final Output output = outputs.peekFirst();
        if (output == null) {
          waitLocked(0);
          continue;
        }
        if (output.interrupted || output.complete || output.queuedBytes >= initialBufferBytes) {
          return output;
        }
        if (output.firstAudioAtNanos > 0) {
          final long elapsed = nanosToMs(System.nanoTime() - output.firstAudioAtNanos);
          if (elapsed >= maximumInitialWaitMs) return output;
          waitLocked(Math.max(1, maximumInitialWaitMs - elapsed));
        } else {
          waitLocked(0);
        }
      }
      return null;
    }
  }

  private void play(Output output) {
    final long startedAtNanos = System.nanoTime();
    Sink sink = null;
    try {
      synchronized (lock) {
        playingOutput = output;
        if (output.interrupted || stopping) return;
      }
      if (queuedBytes(output) == 0 && output.complete) return;

      sink = sinkFactory.create();
      output.sinkCapacityBytes = sink.capacityBytes();
      output.routedDevice = normalize(sink.routedDevice(), "");
      synchronized (lock) {
        activeSink = sink;
      }
      final int writeBytes = alignToFrame(Math.max(
        bytesPerFrame, sink.capacityBytes() / 2
      ));
      final int prefillTarget = Math.min(
        Math.min(initialBufferBytes, writeBytes),
        alignToFrame(queuedBytes(output))
      );
      while (output.bytesWritten < prefillTarget) {
        final Slice slice = pollSlice(output, (int) Math.min(
          Integer.MAX_VALUE,
          prefillTarget - output.bytesWritten
        ));
        if (slice == null || !writeFully(output, sink, slice)) break;
      }
      if (output.bytesWritten <= 0 || output.interrupted || stopping) return;
      output.initialBufferMs = bytesToMs(output.bytesWritten);
      output.underrunBaseline = sink.underrunCount();
      sink.play();
      output.playbackStartedAtNanos = System.nanoTime();

      while (!output.interrupted && !stopping) {
        final Slice slice = awaitSlice(output);
        if (slice == null || !writeFully(output, sink, slice)) break;
      }
      if (!output.interrupted && !stopping && output.error.isEmpty()) {
        output.streamUnderruns = Math.max(
          0,
          sink.underrunCount() - output.underrunBaseline
        );
        drain(output, sink);
      }
    } catch (Throwable error) {
      output.error = cleanError(error);
    } finally {
      if (sink != null) {
        final long head = Math.max(0, sink.playbackHeadFrames());
        output.bytesPlayed = Math.min(
          output.bytesWritten,
          head * (long) bytesPerFrame
        );
        output.underruns = Math.max(
          0,
          sink.underrunCount() - output.underrunBaseline
        );
        sink.release();
      }
      synchronized (lock) {
        if (output.queuedBytes > 0) {
          output.droppedBytes += output.queuedBytes;
          output.queue.clear();
          output.queueOffset = 0;
          output.queuedBytes = 0;
        }
        if (output.pendingBytes.length > 0) {
          output.droppedBytes += output.pendingBytes.length;
          output.pendingBytes = new byte[0];
        }
      }
      output.streamDurationMs = bytesToMs(output.pcmBytesReceived);
      output.wallDurationMs = nanosToMs(System.nanoTime() - startedAtNanos);
    }
  }

  private boolean writeFully(Output output, Sink sink, Slice slice) {
    int total = 0;
    int zeroWrites = 0;
    while (total < slice.length) {
      if (output.interrupted || stopping) {
        output.droppedBytes += slice.length - total;
        return false;
      }
      final int expected = slice.length - total;
      final int written = sink.write(slice.bytes, slice.offset + total, expected);
      output.writeCalls++;
      if (written > 0) {
        if (written < expected) output.partialWriteCalls++;
        output.writtenDigest.update(slice.bytes, slice.offset + total, written);
        output.bytesWritten += written;
        total += written;
        zeroWrites = 0;
      } else if (written < 0) {
        output.error = "AudioTrack write failed with code " + written + ".";
        output.droppedBytes += expected;
        return false;
      } else {
        output.zeroWriteRetries++;
        if (++zeroWrites > MAX_ZERO_WRITE_RETRIES) {
          output.error = "AudioTrack stopped accepting PCM data.";
          output.droppedBytes += expected;
          return false;
        }
        sleep(ZERO_WRITE_RETRY_MS);
      }
    }
    return true;
  }

  private Slice awaitSlice(Output output) {
    synchronized (lock) {
      while (!stopping && !output.interrupted) {
        final Slice slice = pollSliceLocked(output, Integer.MAX_VALUE);
        if (slice != null) return slice;
        if (output.complete) {
          final long remaining = output.completionSettlesAtNanos - System.nanoTime();
          if (remaining <= 0) {
            sealLocked(output);
            removeUnsettledRoutingLocked(output);
            return null;
          }
          waitLocked(Math.max(1, (remaining + 999_999) / 1_000_000));
        } else {
          waitLocked(0);
        }
      }
      return null;
    }
  }

  private Slice pollSlice(Output output, int maxBytes) {
    synchronized (lock) {
      return pollSliceLocked(output, maxBytes);
    }
  }

  private Slice pollSliceLocked(Output output, int maxBytes) {
    final byte[] first = output.queue.peekFirst();
    if (first == null) return null;
    final int available = first.length - output.queueOffset;
    final int length = Math.min(available, Math.max(
      bytesPerFrame, alignToFrame(maxBytes)
    ));
    final Slice slice = new Slice(first, output.queueOffset, length);
    output.queueOffset += length;
    output.queuedBytes -= length;
    if (output.queueOffset >= first.length) {
      output.queue.removeFirst();
      output.queueOffset = 0;
    }
    return slice;
  }

  private void drain(Output output, Sink sink) {
    final long writtenFrames = output.bytesWritten / bytesPerFrame;
    final long initialHead = Math.max(0, sink.playbackHeadFrames());
    final long remainingFrames = Math.max(0, writtenFrames - initialHead);
    final long deadline = System.nanoTime() + msToNanos(
      Math.max(1, remainingFrames * 1_000L / sampleRate) + DRAIN_GRACE_MS
    );
    long head = initialHead;
    while (head < writtenFrames && System.nanoTime() < deadline
        && !output.interrupted && !stopping
    ) {
      sleep(PLAYBACK_HEAD_POLL_MS);
      head = Math.max(head, sink.playbackHeadFrames());
    }
    output.bytesPlayed = Math.min(
      output.bytesWritten,
      head * (long) bytesPerFrame
    );
    output.drainTimedOut = head < writtenFrames;
    if (output.drainTimedOut && output.error.isEmpty()) {
      output.error = "AudioTrack playback head did not drain the complete response.";
    }
  }

  private Output createOutputLocked(String lane, String outputId) {
    final Output output = new Output(
      lane, outputId, ++outputSequence,
      bytesToMs(initialBufferBytes), maximumInitialWaitMs
    );
    outputs.addLast(output);
    activeByLane.put(lane, output);
    unsettledByOutput.put(outputKey(output.lane, output.outputId), output);
    return output;
  }

  private Output matchingOutputLocked(String laneName, String outputName) {
    final String lane = normalize(laneName, "voice");
    final String outputId = normalize(outputName, "");
    final Output unsettled = matchingUnsettledOutputLocked(lane, outputId);
    if (unsettled != null) return unsettled;
    final Output active = activeByLane.get(lane);
    if (active == null) return null;
    return outputId.isEmpty() || active.outputId.isEmpty()
      || outputId.equals(active.outputId) ? active : null;
  }

  private Output matchingUnsettledOutputLocked(String lane, String outputId) {
    if (outputId.isEmpty()) return null;
    return unsettledByOutput.get(outputKey(lane, outputId));
  }

  private void removeRoutingLocked(Output output) {
    if (activeByLane.get(output.lane) == output) activeByLane.remove(output.lane);
    removeUnsettledRoutingLocked(output);
  }

  private void removeUnsettledRoutingLocked(Output output) {
    final String key = outputKey(output.lane, output.outputId);
    if (unsettledByOutput.get(key) == output) unsettledByOutput.remove(key);
  }

  private void interruptLocked(Output output, String reason) {
    if (output == null || output.interrupted) return;
    sealLocked(output);
    output.interrupted = true;
    output.reason = reason;
    output.droppedBytes += output.queuedBytes;
    output.queue.clear();
    output.queueOffset = 0;
    output.queuedBytes = 0;
    removeRoutingLocked(output);
  }

  private void sealLocked(Output output) {
    if (output.pendingBytes.length > 0) {
      output.droppedBytes += output.pendingBytes.length;
      output.pendingBytes = new byte[0];
    }
  }

  /** Queues whole frames only; the trailing bytes of a part frame are carried into the next chunk. */
  private void appendLocked(Output output, byte[] pcm) {
    output.rawBytesReceived += pcm.length;
    if (output.complete) {
      output.completionSettlesAtNanos = System.nanoTime()
        + msToNanos(COMPLETION_SETTLE_MS);
    }
    final int inputOffset = output.pendingBytes.length;
    final int totalLength = alignToFrame(pcm.length + inputOffset);
    final byte[] aligned = totalLength == 0 ? null : new byte[totalLength];
    int index = 0;
    if (inputOffset > 0 && aligned != null) {
      System.arraycopy(output.pendingBytes, 0, aligned, 0, inputOffset);
      index = inputOffset;
      output.pendingBytes = new byte[0];
    }
    final int copyLength = aligned == null ? 0 : aligned.length - index;
    int consumed = 0;
    if (copyLength > 0) {
      System.arraycopy(pcm, 0, aligned, index, copyLength);
      consumed = copyLength;
    }
    if (consumed < pcm.length) {
      byte[] carried = Arrays.copyOf(output.pendingBytes, output.pendingBytes.length + pcm.length - consumed);
      System.arraycopy(pcm, consumed, carried, output.pendingBytes.length, pcm.length - consumed);
      output.pendingBytes = carried;
    }
    if (aligned == null || aligned.length == 0) return;
    output.queue.addLast(aligned);
    output.queuedBytes += aligned.length;
    output.pcmBytesReceived += aligned.length;
    output.receivedDigest.update(aligned);
    if (output.firstAudioAtNanos == 0) {
      output.firstAudioAtNanos = System.nanoTime();
    }
  }

  private long queuedBytes(Output output) {
    synchronized (lock) {
      return output.queuedBytes;
    }
  }

  private int alignToFrame(long bytes) {
    if (bytes <= 0) return 0;
    final long aligned = bytes - bytes % bytesPerFrame;
    return (int) Math.min(
      Integer.MAX_VALUE - Integer.MAX_VALUE % bytesPerFrame,
      aligned
    );
  }

  private long bytesToMs(long bytes) {
    return Math.max(0, bytes * 1000L / ((long) sampleRate * bytesPerFrame));
  }

  private void waitLocked(long millis) {
    try {
      if (millis > 0) lock.wait(millis);
      else lock.wait();
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      stopping = true;
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
  }

  private static long nanosToMs(long nanos) {
    return Math.max(0, nanos / 1_000_000);
  }

  private static long msToNanos(long millis) {
    return Math.max(0, millis) * 1_000_000L;
  }

  private static String normalize(String value, String fallback) {
    final String normalized = value == null ? "" : value.trim();
    return normalized.isEmpty() ? fallback : normalized;
  }

  private static String outputKey(String lane, String outputId) {
    return lane + '\u0000' + outputId;
  }

  private static String cleanError(Throwable error) {
    String message = error == null ? "" : error.getMessage();
    if (message != null) message = message.replaceAll("\\s+", " ").trim();
    if ((message == null || message.isEmpty()) && error != null) {
      message = error.getClass().getSimpleName();
    }
    return message == null ? "" : message.length() > 300
      ? message.substring(0, 300).trim()
      : message;
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (Exception error) {
      throw new IllegalStateException("SHA-256 is unavailable.", error);
    }
  }

  private static String digest(MessageDigest digest) {
    final byte[] value = digest.digest();
    final StringBuilder builder = new StringBuilder(value.length * 2);
    for (byte current : value) {
      builder.append(String.format(Locale.US, "%02x", current & 0xff));
    }
    return builder.toString();
  }
}
