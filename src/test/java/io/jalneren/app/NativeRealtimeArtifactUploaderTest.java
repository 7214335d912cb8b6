/*
 * Runs one finished realtime voice session through NativeRealtimeArtifactStore and checks that the
 * scheduled NativeRealtimeArtifactUploader delivers it to ServerStandIn. The expected result is
 * one transcript message and one fluency artifact whose audio is a WAV of the streamed PCM. The
 * store's callback schedules the upload, and the test polls until no artifacts are pending before
 * reading what ServerStandIn received.
 */
package io.jalneren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import io.jalneren.app.host.ServerStandIn;
import java.util.Arrays;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeRealtimeArtifactUploaderTest {
  /**
   * Started once for the class and stopped after all of its tests.
   */
  private static ServerStandIn standIn;

  @BeforeClass
  public static void startStandIn() throws Exception {
    standIn = ServerStandIn.start();
  }

  @AfterClass
  public static void stopStandIn() throws Exception {
    standIn.stop();
  }

  @Test
  public void finishedCallSendsItsTranscriptAndWavAndLeavesNothingQueued() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // As RealtimeCallService wires its store: every queued artifact schedules the upload work.
    NativeRealtimeArtifactStore store =
        new NativeRealtimeArtifactStore(context, () -> NativeRealtimeArtifactUploader.schedule(context));
    store.beginSession(new JSONObject().put("appUrl", "https://webapp.example")
        .put("conversationId", "c1").put("mode", "conversation_practice").put("realtimeSessionId", "rt1"));
    // 4800 bytes of constant PCM are sent base64-encoded as one output_audio delta for response
    // r1, so the WAV body can be compared byte for byte.
    byte[] pcm = new byte[4800];
    Arrays.fill(pcm, (byte) 7);
    store.observe("voice", new JSONObject().put("type", "response.created").put("response", new JSONObject().put("id", "r1")));
    store.observe("voice", new JSONObject().put("type", "response.output_audio.delta").put("response_id", "r1")
        .put("delta", Base64.encodeToString(pcm, Base64.NO_WRAP)));
    store.observe("voice", new JSONObject().put("type", "response.done").put("response", new JSONObject()
        .put("id", "r1").put("status", "completed").put("output", new JSONArray().put(new JSONObject()
            .put("content", new JSONArray().put(new JSONObject().put("transcript", "Hello there.")))))));
    store.finishSession();

    // Uploading happens off the test thread, so the queue is polled every 20 ms for up to 20
    // seconds.
    long deadline = System.currentTimeMillis() + 20_000L;
    while (!NativeRealtimeArtifactStore.pendingArtifacts(context).isEmpty()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(20L);
    }
    JSONObject transcript = standIn.getTranscriptMessages().get(0);
    assertEquals("c1", transcript.getString("conversationId"));
    assertEquals("Hello there.", transcript.getString("text"));
    Map<String, byte[]> artifact = standIn.getFluencyArtifacts().get(0);
    // The artifact's messageId part must equal the transcript message's id, which links the audio
    // to the text.
    assertEquals(transcript.getString("messageId"), new String(artifact.get("messageId"), "UTF-8"));
    byte[] wav = artifact.get("audio");
    assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
    // The first 44 bytes are the WAV header; everything after them must be exactly the PCM.
    assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
  }
}
