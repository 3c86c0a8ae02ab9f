/*
 * Checks, for every field of every nested class of R, that when the packaged resources define a
 * resource of that type and name, Resources.getIdentifier resolves it to exactly the int the field
 * holds. Fields that find no resource (id 0) are skipped.
 */
package com.intel.awareness.AwareHub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** aapt gives each written resource the id that the first commit's R.java names (public.xml). */
    @Test
    public void everyWrittenResourceHasItsRId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int written = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                int id = res.getIdentifier(f.getName(), type.getSimpleName(), pkg);
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                    written++;
                }
            }
        }
        // If no lookup matched at all, the loop would assert nothing; this check makes such a run
        // fail instead of passing.
        assertTrue(written > 0);
    }
}
