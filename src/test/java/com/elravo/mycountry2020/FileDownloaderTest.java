/*
 * Checks that FileDownloader deletes its target file when the transfer breaks off. A
 * one-connection ServerSocket on loopback plays the server: it announces a chunk of hex 400 (1024)
 * bytes but sends only the 10 bytes of "first part". The file must appear while the connection is
 * open and be gone once it closes.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	@Test
	public void aDownloadToAFileThatBreaksOffLeavesNoFile() throws Exception {
		File file = AppHost.start().get().getFileStreamPath("partial.bin");
		// Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
		// downloader connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new FileDownloader("http://127.0.0.1:" + server.getLocalPort() + "/data.bin", "partial.bin", "data");
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nfirst part".getBytes());
				out.flush();
				// The file must exist while the chunk is still incomplete, so its later absence
				// shows deletion, not a download that never began.
				assertTrue(AppHost.idleUntil(file::exists, 5000));
			}
		}
		// try-with-resources has closed both sockets, ending the stream mid-chunk.
		assertTrue(AppHost.idleUntil(() -> !file.exists(), 5000));
	}
}
