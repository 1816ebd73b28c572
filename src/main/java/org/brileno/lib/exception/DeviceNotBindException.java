/*
 * Checked exception carrying the fixed message "device not bind" and no cause.
 */
package org.brileno.lib.exception;

/**
 * 手机号已绑定在其他设备上，需要更换设备后才能登录。
 */
public class DeviceNotBindException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceNotBindException() {
		super("device not bind");
	}
}
