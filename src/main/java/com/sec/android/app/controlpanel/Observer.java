/*
 * Receives the info object whose values were just refreshed.
 */
package com.sec.android.app.controlpanel;

public interface Observer {

	public void update(Observable o);

}
