/*
 * Immutable holder of one device type: mobile, tablet or desktop.
 */
package unnamed;

public class Device {

	public enum DeviceType { MOBILE, TABLET, DESKTOP }

	private final DeviceType deviceType;

	public Device( DeviceType deviceType ) {
		this.deviceType = deviceType;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

}
