/*
 * Remote contract between RMIReceiver on the server and the stub RMISender looks up. It offers the
 * same four operations as ServerInterface, but each one may throw RemoteException.
 */
package jp.fenmevel.java.license.floatingLicense.common.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import jp.fenmevel.java.license.floatingLicense.common.ClientProfile;
import jp.fenmevel.java.license.floatingLicense.common.ResultCode;

public interface RMIReceiverInterface extends Remote {

	ResultCode askPermission(ClientProfile clientProfile) throws RemoteException;
	
	ResultCode setActive(ClientProfile clientProfile) throws RemoteException;
	
	void exit(ClientProfile clientProfile) throws RemoteException;

	String getStatus() throws RemoteException;

}
