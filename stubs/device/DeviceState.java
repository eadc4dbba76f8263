package device;

/**
 * Stand-in for the state the USB encryption key reports through its driver (see DeviceDriver).
 * The key is a device this project does not rebuild. The stand-in key has no set-up step of its
 * own, so it is always secured and set up and never busy; it is ready once opened on a connection
 * with both endpoints, or on both accessory streams. Its source is its firmware number.
 */
public class DeviceState {
	private final boolean ready;
	private final String firmware;

	DeviceState(boolean ready, String firmware) {
		this.ready = ready;
		this.firmware = firmware;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isBusy() {
		return false;
	}

	public boolean isSecured() {
		return true;
	}

	public boolean needsInit() {
		return false;
	}

	public String getSource() {
		return firmware;
	}
}
