package com.dortaria.j2me.diffusion.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortaria.j2me.diffusion.Message;

import java.util.Arrays;

import org.junit.Test;

public class MessageFactoryTest {

	/** Raw message bytes from text, where \1 is RD and \2 is FD. */
	private static Message parse(String raw) {
		return MessageFactory.createUsingSingleBufferedMessage(raw.getBytes());
	}

	private static String records(Message message) {
		return Arrays.toString(message.getRecords());
	}

	@Test
	public void topicIsTheFirstHeaderOfATopicLoadAndADelta() {
		Message load = parse("\u0014\u0000a/b!7\u0002h1\u0001x");
		assertEquals("a/b!7", load.getTopic());
		assertArrayEquals(new String[] {"h1"}, load.getHeaders());
		assertTrue(load.isInitialTopicLoad());

		Message delta = parse("\u0015\u0000!7\u0001y");
		assertEquals("!7", delta.getTopic());
		assertEquals(0, delta.getNumberOfHeaders());
		assertTrue(delta.isDeltaMessage());

		Message ackedLoad = parse("\u001e\u0000a/b!7\u00029\u0001x");
		assertEquals("a/b!7", ackedLoad.getTopic());
		assertArrayEquals(new String[] {"9"}, ackedLoad.getHeaders());
		assertTrue(ackedLoad.isInitialTopicLoad());

		Message headersOnly = parse("\u0015\u0000!7\u0002h"); // no record delimiter ends the headers
		assertEquals("!7", headersOnly.getTopic());
		assertArrayEquals(new String[] {"h"}, headersOnly.getHeaders());
	}

	@Test
	public void emptyHeadersBetweenFieldDelimitersStayAndAnEmptyLastHeaderIsDropped() {
		Message ping = parse("\u0018\u0000a\u0002\u0002b\u0002\u0001");
		assertArrayEquals(new String[] {"a", "", "b"}, ping.getHeaders());
		assertNull(ping.getTopic());
	}

	@Test
	public void recordsAndFieldsWithAndWithoutAFinalRecordDelimiter() {
		assertEquals("[a<FD>b, c]", records(parse("\u0015\u0000t\u0001a\u0002b\u0001c\u0001")));
		assertEquals("[a<FD>b, c]", records(parse("\u0015\u0000t\u0001a\u0002b\u0001c")));
	}

	@Test
	public void unsupportedEncodingAndUnknownTypeAreRefused() {
		String[] refused = {"\u0015\u0011t\u0001x", "\u001a\u0000t\u0001x"};
		for (int i = 0; i < refused.length; i++) {
			try {
				parse(refused[i]);
				fail("accepted " + i);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void singleBufferedMessageIsReusedWithNothingLeftOfTheLast() {
		Message delta = parse("\u0015\u0000t\u0002h\u0001x");
		Message ping = parse("\u0018\u0000123\u00020\u0001");
		assertSame(delta, ping);
		assertNull(ping.getTopic());
		assertArrayEquals(new String[] {"123", "0"}, ping.getHeaders());
		assertNull(ping.getRecords());
		assertTrue(!ping.isDeltaMessage());
	}
}
