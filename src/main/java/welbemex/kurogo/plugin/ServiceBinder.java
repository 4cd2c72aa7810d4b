/*
 * Binder that carries a service instance, so that a client in the same process can reach the
 * service directly.
 */
package welbemex.kurogo.plugin;

import android.app.Service;
import android.os.Binder;

public class ServiceBinder extends Binder {
	
	private Service service;
	
	/**
	 * Construction without a service always throws.
	 */
	public ServiceBinder() {
		throw new RuntimeException(ServiceBinder.class.getSimpleName() + " must be instantiated with a service");
	}
	
	public ServiceBinder(Service service) {
		this.service = service;
	}
	
	public Service getService() {
		return service;
	}
	
}
