/*
 * Builds plugin descriptors from the metadata of manifest components: activities become
 * ActivityPlugin objects and services become ServicePlugin objects, each holding a name, a version
 * and the loaded component class. Both factories return null rather than throw when the metadata
 * or the class is missing. Callers then use isCompatibleWith to test a descriptor against the
 * component type they need.
 */
package welbemex.kurogo.plugin;

import android.app.Service;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

public abstract class Plugin {
	
	public static final String TAG = Plugin.class.getSimpleName();

	public final String pluginName;
	public final String pluginVersion;
	public final Class<? extends Context> pluginClass;
	
	/**
	 * Returns null when the activity has no metadata, no plugin name, no plugin version, or a
	 * class that cannot be loaded.
	 */
	public static ActivityPlugin fromActivityInfo(ActivityInfo info) {
		// metaData is null when the component declares no meta-data entries, so this check must
		// come before any lookup.
		if (info.metaData == null) {
			return null;
		}
		
		String name = info.metaData.getString("com.welbemex.PluginName");
		if (name == null) {
			return null;
		}
		if (info.metaData.get("com.welbemex.PluginVersion") == null) {
			return null;
		}
		// Read with get().toString() rather than getString(), so a numeric version in the metadata
		// is accepted.
		String version = info.metaData.get("com.welbemex.PluginVersion").toString();
		
		try {
			// The class is loaded by the component's declared name; the cast is unchecked, so the
			// type is not verified at this point.
			Class<? extends Context> pluginClass = (Class<? extends Context>) Class.forName(info.name);
			return new ActivityPlugin(name, version, pluginClass);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Could not initialize plugin for component: " + info.name);
		}
						
		return null;
	}
	
	public static Plugin fromServiceInfo(ServiceInfo info) {
		if (info.metaData == null) {
			return null;
		}
		
		String name = info.metaData.getString("com.welbemex.PluginName");
		if (name == null) {
			return null;
		}
		String version = info.metaData.getString("com.welbemex.PluginVersion");
		
		try {
			Class<?> clazz = Class.forName(info.name);
			// asSubclass verifies the type at runtime: a class that is not a Service throws
			// ClassCastException, which the catch below does not handle.
			Class<? extends Service> pluginClass = clazz.asSubclass(Service.class);
			return new ServicePlugin(name, version, pluginClass);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Could not initialize plugin for component: " + info.name);
		}
						
		return null;
	}
	
	public Plugin(String pluginName, String pluginVersion, Class<? extends Context> pluginClass) {
		this.pluginName = pluginName;
		this.pluginVersion = pluginVersion;
		this.pluginClass = pluginClass;
	}
	
	/**
	 * True when pluginClass is pluginType or a subtype of it; for example, a descriptor for a
	 * Service subclass matches Service.class but not Activity.class.
	 */
	public boolean isCompatibleWith(Class<?> pluginType) {
		return pluginType.isAssignableFrom(this.pluginClass);
	}
	
}
