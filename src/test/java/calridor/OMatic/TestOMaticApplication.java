package calridor.OMatic;

import android.os.Environment;

import com.calridor.TestSupport;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The application the tests start (robolectric.properties): the program's own start, after the
 * test has done Android's part. Robolectric gives every test new storage, so the program's
 * singletons from the previous test are dropped first; the pack server stand-in is started on
 * loopback and the program pointed at it; external storage is mounted; and
 * AsyncTasks run on the calling thread, their results still posted to the main looper.
 */
public class TestOMaticApplication extends OMaticApplication {
    @Override
    public void onCreate() {
        TestSupport.resetSingletons();
        TestSupport.startPackServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        super.onCreate();
    }
}
