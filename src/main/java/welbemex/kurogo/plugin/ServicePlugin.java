/*
 * Describes a service plugin and binds to it. bind() connects through one lazily created
 * ServiceConnection, and the service instance arrives later, in onServiceConnected, through a
 * ServiceBinder. getService() returns null until that callback has run, or if the binder was of
 * another kind.
 */
package welbemex.kurogo.plugin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ServicePlugin extends Plugin {
	
	private Service boundService;
	private ServiceConnection connection;
	
	public ServicePlugin(String pluginName, String pluginVersion, Class<? extends Service> pluginClass) {
		super(pluginName, pluginVersion, pluginClass);
	}
	
	public Service getService() {
		return boundService;
	}
	
	public boolean bind(Context context) {
		// The connection is created only once, so repeated bind calls reuse the same callback
		// object.
		if (connection == null) {
			connection = new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) { }
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					if (service instanceof ServiceBinder) {
						ServiceBinder binder = (ServiceBinder)service;
						// This runs asynchronously after bindService returns; only from here on
						// does getService return the instance.
						boundService = binder.getService();
					} else {
						Log.d(TAG, "Service instance did not return a KurogoServicePluginBinder");
					}
				}
			};
		}
		
		Intent serviceIntent = new Intent(context, pluginClass);
		// BIND_AUTO_CREATE starts the service if it is not running. A false return means the
		// binding could not be made, and in that case no callback will follow.
		return context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}
	
}
