/*
 * Callbacks telling an implementer when a service of type T connects or disconnects.
 */
package com.melvofen.globehydrology.service;

import android.app.Service;

public interface ServiceListener<T extends Service> {
	
	void onConnect(T service);
	
	void onDisconnect(T service); 

}
