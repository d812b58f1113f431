/*
 * Tests compile a filter and run it against an input with two members, message and host, then
 * compare the JSON of the result. They cover regex extraction, dropping null members, writing
 * literals back unchanged, and syntax errors.
 */
package com.ndnfparser.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ndnfparser.dsl.constructs.Object;
import com.ndnfparser.dsl.constructs.Reference;
import com.ndnfparser.dsl.constructs.Type;
import com.ndnfparser.dsl.constructs.Value;

import org.junit.Test;

public class LanguageTest {

	/**
	 * Assumes the filter gives an object; any other result fails the cast.
	 */
	private static String run(String filter, String message) {
		Language language = new Language();
		language.compile(filter);
		Object input = new Object();
		input.set(new Reference("message"), new Value(Type.STRING, message));
		input.set(new Reference("host"), new Value(Type.STRING, "h1"));
		return ((Object) language.execute(input).getValue()).toJson();
	}

	@Test
	public void turnsAMessageIntoFields() {
		assertEquals("{\"@timestamp\":\"2026-12-16T08:00:00\",\"level\":\"WARN\",\"node\":\"h1\",\"source\":\"agent\"}",
				run("{\"@timestamp\": match(message, \"^(\\\\S+)\"), level: match(message, \"\\\\[(\\\\w+)\\\\]\"), node: host, source: \"agent\"}",
						"2026-12-16T08:00:00 [WARN] disk low"));
	}

	@Test
	public void leavesOutMembersThatAreNull() {
		// The message has no brackets, so match gives null. ver is not in the input. The null
		// literal is dropped as well, so the result is {}.
		assertEquals("{}", run("{level: match(message, \"\\\\[(\\\\w+)\\\\]\"), ver: ver, none: null}", "no level here"));
		// A pattern with no group gives the whole match: "l[a-z]+" finds "level".
		assertEquals("{\"word\":\"level\"}", run("{word: match(message, \"l[a-z]+\")}", "no level here"));
	}

	@Test
	public void writesLiteralsBackAsWritten() {
		String json = "{\"s\":\"a \\\"q\\\" \\\\ \\n\\t\",\"n\":-1.50,\"e\":[],\"a\":[true,false,null,[7,{\"k\":{}}]]}";
		// Escapes are written back identically, and the number keeps its scale.
		assertEquals(json, run(json, ""));
	}

	@Test
	public void rejectsBadFilters() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new Language().compile("{level: }"));
		// Position 8 is the '}' where a value was expected.
		assertTrue(e.getMessage(), e.getMessage().endsWith("at position 8"));
		assertThrows(IllegalArgumentException.class, () -> new Language().compile("{level: upper(message)}"));
		// The string is never closed.
		assertThrows(IllegalArgumentException.class, () -> new Language().compile("{\"a\": \"open}"));
	}
}
