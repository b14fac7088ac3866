package com.ralnevan.adsb_hub.outputs;

/**
 * Serves smart-watch clients on its port as the bonjour output serves the app, without the mDNS
 * registration; the app learns the port in its reply to request 90.
 */
public class SmartWatchOutput extends BonjourOutput {

	public static final String TYPE = "smartwatch";

	public SmartWatchOutput() {
		super();
		this.type = TYPE;
	}

	@Override
	public boolean Start() {
		getAirplaneController().setSmartWatchPort(this.port.intValue());
		return super.Start();
	}

	@Override
	public boolean Stop() {
		// BonjourOutput answers true only after closing an mDNS registration.
		super.Stop();
		return true;
	}
}
