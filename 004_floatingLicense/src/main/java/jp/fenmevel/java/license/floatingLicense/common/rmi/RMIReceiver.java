/*
 * Server-side RMI endpoint that listens on the given port and forwards each remote call to a
 * FloatingLicenseControl it creates for itself. Before askPermission, setActive and exit are
 * forwarded, the profile's IP address is overwritten with the caller's host as RMI reports it, so
 * whatever address the client put there is replaced. getStatus passes straight through.
 */
package jp.fenmevel.java.license.floatingLicense.common.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import jp.fenmevel.java.license.floatingLicense.common.ClientProfile;
import jp.fenmevel.java.license.floatingLicense.common.ResultCode;
import jp.fenmevel.java.license.floatingLicense.common.ServerInterface;
import jp.fenmevel.java.license.floatingLicense.common.Util;
import jp.fenmevel.java.license.floatingLicense.server.FloatingLicenseControl;

import org.apache.log4j.Logger;

public final class RMIReceiver extends UnicastRemoteObject implements RMIReceiverInterface {

	private static final long serialVersionUID = -3488514069767086383L;
	
	/**
	 * RMISender builds its lookup URL from this constant, so both sides agree on the name.
	 */
	public final static String SERVICE_NAME = "RMIReceiver";
	private Logger _logger = null;
	private ServerInterface _server = null;

	public RMIReceiver(int port) throws RemoteException {
		// Exports this object on the given port as soon as it is constructed.
		super(port);

		_logger = Util.getLogger(RMIReceiver.class);
		_server = new FloatingLicenseControl();
	}

	@Override
	public ResultCode askPermission(ClientProfile clientProfile) throws RemoteException {
		clientProfile.setIpAddress(getClientIPAdress());

		return _server.askPermission(clientProfile);
	}

	@Override
	public void exit(ClientProfile clientProfile) throws RemoteException {
		clientProfile.setIpAddress(getClientIPAdress());

		_server.exit(clientProfile);
	}

	@Override
	public String getStatus() throws RemoteException {
		return _server.getStatus();
	}

	@Override
	public ResultCode setActive(ClientProfile clientProfile) throws RemoteException {
		clientProfile.setIpAddress(getClientIPAdress());

		return _server.setActive(clientProfile);
	}
	
	/**
	 * getClientHost works only on a thread serving a remote call; otherwise it throws, and this
	 * method logs the error and returns null, which then becomes the profile's address.
	 */
	private String getClientIPAdress() {
		String ipAddress = null;
		
		try {
            ipAddress = this.getClientHost();
		} catch (Exception e) {
			e.printStackTrace();
			_logger.error(e.getMessage());
		}

		return ipAddress;
	}
}
