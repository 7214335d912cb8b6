// Stand-in for androidx.core.app.NotificationCompat (not served by the registries here): only the
// MessagingStyle reading the app calls, done from the notification's own extras.
package androidx.core.app;

import android.app.Notification;
import android.app.Person;
import android.os.Bundle;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

public final class NotificationCompat {
  private NotificationCompat() {}

  public static final class MessagingStyle {
    private final List<Message> messages;

    private MessagingStyle(List<Message> messages) {
      this.messages = messages;
    }

    /** The messaging style the notification was built with, or null when it has none. */
    public static MessagingStyle extractMessagingStyleFromNotification(Notification notification) {
      Bundle extras = notification == null ? null : notification.extras;
      if (extras == null) return null;
      String template = extras.getString(Notification.EXTRA_TEMPLATE);
      boolean messaging = Notification.MessagingStyle.class.getName().equals(template)
          || extras.containsKey(Notification.EXTRA_MESSAGING_PERSON)
          || extras.containsKey(Notification.EXTRA_SELF_DISPLAY_NAME);
      if (!messaging) return null;
      List<Message> messages = new ArrayList<>();
      Parcelable[] bundles = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
      if (bundles != null) {
        for (Parcelable parcelable : bundles) {
          if (!(parcelable instanceof Bundle)) continue;
          Bundle bundle = (Bundle) parcelable;
          Person person = bundle.getParcelable("sender_person", Person.class);
          CharSequence sender = bundle.getCharSequence("sender");
          if (person == null && sender != null) person = new Person.Builder().setName(sender).build();
          // Each Bundle entry becomes a Message holding only text and sender. Unlike androidx,
          // which also reads each entry's time and drops entries lacking text or time, this stub
          // keeps every Bundle entry.
          messages.add(new Message(bundle.getCharSequence("text"), person));
        }
      }
      return new MessagingStyle(messages);
    }

    public List<Message> getMessages() {
      return messages;
    }

    public static final class Message {
      private final CharSequence text;
      private final Person person;

      Message(CharSequence text, Person person) {
        this.text = text;
        this.person = person;
      }

      public CharSequence getText() {
        return text;
      }

      public Person getPerson() {
        return person;
      }
    }
  }
}
