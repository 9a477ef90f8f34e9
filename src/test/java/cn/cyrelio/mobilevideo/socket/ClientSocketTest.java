/*
 * Expects ClientSocket.connect to return -1 on a refused port and a positive value once a server
 * listens there. Also expects AlgorithmClass.ipToInt and intToIp to round-trip a dotted address.
 */
package cn.cyrelio.mobilevideo.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's connections to the center and transfer servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSocketTest
{
	@Test
	public void connectsOnceTheServerListensAfterARefusal() throws Exception
	{
		int port;
		// Binding port 0 lets the system pick a free port. Closing the probe leaves that port
		// unbound, so the first connect is refused before the same port is bound again.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = probe.getLocalPort();
		}
		ClientSocket socket = new ClientSocket(null);
		assertEquals(-1, socket.connect("127.0.0.1", port));
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
		{
			assertTrue(socket.connect("127.0.0.1", port) > 0);
			socket.disconnect();
		}
	}

	@Test
	public void addressWithAFirstOctetAbove127ConvertsBothWays()
	{
		assertEquals("192.168.1.20", AlgorithmClass.intToIp(AlgorithmClass.ipToInt("192.168.1.20")));
	}
}
