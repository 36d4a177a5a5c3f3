/*
 * Checks which result codes the floating license client gets: from a control server started in
 * this JVM on a free port, from an address where nothing listens, and from the in-process control
 * when the server info file is missing. A child JVM run through main must end on its own after
 * asking.
 */
package jp.fenmevel.java.license.floatingLicense.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import jp.fenmevel.java.license.floatingLicense.common.ResultCode;
import jp.fenmevel.java.license.floatingLicense.server.FloatingLicenseControl;

import org.junit.Test;

public class FloatingLicenseClientTest {

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return so the test can use
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test(timeout = 60000)
	public void theServerRefusesOverRmi() throws Exception {
		int port = freePort();
		// Starts the control server in this JVM, listening on the chosen port.
		FloatingLicenseControl.main(new String[] { String.valueOf(port) });
		FloatingLicenseClient client = new FloatingLicenseClient("localhost:" + port);
		assertEquals(ResultCode.UNLICENSED, client.askPermission("ParticleViewerHPC", "Ver3.0", "1"));
		assertTrue(client.getServerStatus().contains("refused"));
	}

	@Test(timeout = 60000)
	public void noServerAnswersRemoteException() throws Exception {
		FloatingLicenseClient client = new FloatingLicenseClient("localhost:" + freePort());
		assertEquals(ResultCode.REMOTE_EXCEPTION, client.askPermission("ParticleViewerHPC", "Ver3.0", "1"));
	}

	@Test(timeout = 60000)
	public void withoutServerInfoFileTheInProcessControlRefuses() throws Exception {
		FloatingLicenseClient client = new FloatingLicenseClient(new File("no-such-serverInfo.properties"));
		assertEquals(ResultCode.UNLICENSED, client.askPermission("ParticleViewerHPC", "Ver3.0", "1"));
	}

	/** The exit signal sent by the shutdown hook must not keep the JVM from ending. */
	public static void main(String[] args) {
		new FloatingLicenseClient(args[0]).askPermission("ParticleViewerHPC", "Ver3.0", "1");
	}

	@Test(timeout = 60000)
	public void theJvmEndsAfterTheExitSignal() throws Exception {
		// Runs this class's main in a new JVM on the same class path, pointed at a port with
		// nothing listening.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), FloatingLicenseClientTest.class.getName(),
				"localhost:" + freePort()).inheritIO().start();
		// True only if the child ended within 45 seconds, inside the 60-second test timeout.
		assertTrue(p.waitFor(45, TimeUnit.SECONDS));
	}
}
