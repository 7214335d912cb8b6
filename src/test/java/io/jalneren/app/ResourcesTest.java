/*
 * Walks every nested class of the generated R under Robolectric and checks each field's id against
 * the app's Resources by entry name and by type name.
 */
package io.jalneren.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  @Test
  public void everyFieldOfRResolvesToTheResourceOfThatName() throws Exception {
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    int checked = 0;
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field field : type.getDeclaredFields()) {
        int id = field.getInt(null);
        assertEquals(field.getName(), resources.getResourceEntryName(id));
        assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
        checked++;
      }
    }
    // The count fixes the size of the resource set, so adding or removing any resource field fails
    // the test until this number changes.
    assertEquals(19, checked);
  }
}
