package com.ndnfparser.dsl.constructs;

/** The name of a member of an Object. */
public class Reference {

	final String name;

	public Reference(String name) {
		this.name = name;
	}
}
