/*
 * Stand-in for the floating licence server's control, which is not in this repository and can't be
 * had. It always refuses: askPermission and setActive answer UNLICENSED, exit does nothing.
 * main(port) starts it as a server: an RMI registry on that port with an RMIReceiver bound under
 * the name that RMISender looks up, so a client set to "localhost:PORT" reaches it.
 */
package jp.fenmevel.java.license.floatingLicense.server;

import java.rmi.registry.LocateRegistry;

import jp.fenmevel.java.license.floatingLicense.common.ClientProfile;
import jp.fenmevel.java.license.floatingLicense.common.ResultCode;
import jp.fenmevel.java.license.floatingLicense.common.ServerInterface;
import jp.fenmevel.java.license.floatingLicense.common.rmi.RMIReceiver;

public class FloatingLicenseControl implements ServerInterface {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		LocateRegistry.createRegistry(port).rebind(RMIReceiver.SERVICE_NAME, new RMIReceiver(0));
		System.out.println("Licence server stand-in (always refuses) listening on port " + port);
	}

	@Override
	public ResultCode askPermission(ClientProfile clientProfile) {
		return ResultCode.UNLICENSED;
	}

	@Override
	public ResultCode setActive(ClientProfile clientProfile) {
		return ResultCode.UNLICENSED;
	}

	@Override
	public void exit(ClientProfile clientProfile) {
	}

	@Override
	public String getStatus() {
		return "Licence server stand-in: every request is refused.";
	}
}
