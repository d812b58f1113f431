package com.ndnfparser.dsl.constructs;

/**
 * A value of the filter language: STRING holds a String, NUMBER a BigDecimal, BOOLEAN a Boolean,
 * ARRAY a List of Value, OBJECT an Object; a null value is null whatever its type.
 */
public class Value {

	final Type type;
	private final java.lang.Object value;

	public Value(Type type, java.lang.Object value) {
		this.type = type;
		this.value = value;
	}

	public java.lang.Object getValue() {
		return value;
	}
}
