package com.ndnfparser.dsl.constructs;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An object of the filter language: named members in the order they were set. */
public class Object {

	private final Map<String, Value> members = new LinkedHashMap<>();

	public void set(Reference reference, Value value) {
		members.put(reference.name, value);
	}

	/** The member's value, or null where the object has no such member. */
	public Value get(Reference reference) {
		return members.get(reference.name);
	}

	/** Compact JSON on one line. */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		write(sb, new Value(Type.OBJECT, this));
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Value v) {
		java.lang.Object o = v.getValue();
		String separator = "";
		if (o == null) {
			sb.append("null");
			return;
		}
		switch (v.type) {
		case STRING:
			sb.append('"').append(JsonStringEncoder.getInstance().quoteAsString(o.toString())).append('"');
			break;
		case ARRAY:
			sb.append('[');
			for (Value item : (List<Value>) o) {
				sb.append(separator);
				write(sb, item);
				separator = ",";
			}
			sb.append(']');
			break;
		case OBJECT:
			sb.append('{');
			for (Map.Entry<String, Value> member : ((Object) o).members.entrySet()) {
				sb.append(separator);
				write(sb, new Value(Type.STRING, member.getKey()));
				sb.append(':');
				write(sb, member.getValue());
				separator = ",";
			}
			sb.append('}');
			break;
		default:
			sb.append(o);
		}
	}
}
