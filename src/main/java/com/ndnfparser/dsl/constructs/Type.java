package com.ndnfparser.dsl.constructs;

/** The kinds of value the filter language has. */
public enum Type {
	STRING, NUMBER, BOOLEAN, NULL, ARRAY, OBJECT
}
