/*
 * Implemented by whatever displays a client view and exposes the hosting View.
 */
package com.mx.garralia.web.core;

public interface ClientViewHost extends ViewProvider {
	void showClientView(ClientView clientView);
}
