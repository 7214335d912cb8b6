/*
 * Checks that an expectation synced from the page's JSON snapshot matches a chat notification only
 * when the text meets its condition, and that a recorded match then heads the store's pending
 * queue. syncSnapshot must run first: it fills the expectations that getActiveExpectations hands
 * to the matcher and that recordMatch later takes.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationExpectationMatchTest {
  @Test
  public void syncedExpectationMatchesOnlyTheNotificationItWaitsFor() {
    NotificationExpectationStore store =
        NotificationExpectationStore.get(RuntimeEnvironment.getApplication());
    // The payload as the page hands it to syncNotificationExpectations.
    assertEquals("{\"ok\":true,\"expectationCount\":1}", store.syncSnapshot("{\"version\":1,"
        + "\"visitorId\":\"v1\",\"expectations\":[{\"id\":\"e1\",\"sourcePackage\":\"com.example.chat\","
        + "\"sender\":\"Anna\",\"condition\":\"she is home\",\"announcement\":\"Anna is home.\","
        + "\"presencePrompt\":\"Are you there?\",\"status\":\"active\"}]}"));
    // Index 0 is the only expectation the snapshot held, as the reported expectationCount of 1
    // confirms.
    NotificationExpectation expectation = store.getActiveExpectations().get(0);
    NotificationExpectationMatcher matcher = new NotificationExpectationMatcher();
    NotificationObservation home = new NotificationObservation(
        "k1", "com.example.chat", "Chat", "Anna", "I'm home now", "", "", 1L);
    NotificationObservation work = new NotificationObservation(
        "k2", "com.example.chat", "Chat", "Anna", "Still at work", "", "", 2L);
    // This message has the same package and sender as the home message and even mentions home, yet
    // it denies the condition, so the matcher must not match on words alone.
    NotificationObservation notYet = new NotificationObservation(
        "k3", "com.example.chat", "Chat", "Anna", "She is not yet home", "", "", 2L);

    assertFalse(matcher.matches(expectation, work));
    assertFalse(matcher.matches(expectation, notYet));
    assertTrue(matcher.matches(expectation, home));
    // recordMatch returns true for this first match, recorded at time 3, and the match then
    // becomes what getNextPending returns.
    assertTrue(store.recordMatch(expectation, home, 3L));
    assertEquals("e1", store.getNextPending().expectation.id);
  }
}
