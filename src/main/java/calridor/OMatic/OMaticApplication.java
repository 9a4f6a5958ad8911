package calridor.OMatic;

import android.app.Application;

/**
 * The application.
 * 
 * 
 */
public class OMaticApplication extends Application {
	
	/* Initialize during on create. */
	@Override
	public void onCreate(){
		super.onCreate();
		// Runs once per process, before any activity is created.
		new OMaticInitializer().initialize(this);
	}
}
