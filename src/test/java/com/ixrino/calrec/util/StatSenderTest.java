package com.ixrino.calrec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrino.calrec.AppTest;
import com.ixrino.net.forms.FormField;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import stubs.StandInServer;

public class StatSenderTest extends AppTest {

	@Test
	public void aRefusedPostIsSentAgainByTheRetry() throws Exception {
		String url = "http://localhost:8643/stats";
		// nothing listens yet: the post is refused and kept for the retry
		StatSender.getInstance().sendOnce(url, Arrays.asList(new FormField("APP_START_COUNT", "2"), new FormField("VERSION", "1 a")));
		StandInServer server = StandInServer.start(8643, Paths.get("stubs", "devices.csv"), Files.createTempFile("stats", ".log"));
		try {
			StatSender.getInstance().senderRunnable.run();
			assertEquals(1, server.received().size());
			// Expects fields joined by & in list order, with the space in "1 a" form-encoded as +.
			assertTrue(server.received().get(0), server.received().get(0).equals("APP_START_COUNT=2&VERSION=1+a"));
		} finally {
			server.stop();
		}
	}
}
