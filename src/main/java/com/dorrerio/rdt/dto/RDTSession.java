/*
 * Holds the RemoteWebDriver for a test session; each endPageInternal below reads it back to fetch
 * page source.
 */
package com.dorrerio.rdt.dto;

import org.openqa.selenium.remote.RemoteWebDriver;

public class RDTSession {
	RemoteWebDriver _nativeDriver;

	public RDTSession(RemoteWebDriver _nativeDriver) {
		super();
		this._nativeDriver = _nativeDriver;
	}

	public RemoteWebDriver get_nativeDriver() {
		return _nativeDriver;
	}

	public void set_nativeDriver(RemoteWebDriver _nativeDriver) {
		this._nativeDriver = _nativeDriver;
	}
	

	

	

}
