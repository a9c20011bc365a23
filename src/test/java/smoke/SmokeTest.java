package smoke;

import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotEquals(0, app.getResources().getIdentifier("m4399_rec_page_mvcenter", "layout", app.getPackageName()));
    }
}
