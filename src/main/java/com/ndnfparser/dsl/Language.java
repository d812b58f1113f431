/*
 * Compiles a filter text once into a tree of closures, then evaluates that tree against each input
 * Object. A recursive-descent parser moves one shared cursor, pos, through source, and each parse
 * method returns a Function that builds a Value from the input. Only compile reads or writes
 * source and pos, and each compile call resets them. execute uses only the closures, so compile
 * must succeed before execute is called.
 */
package com.ndnfparser.dsl;

import com.ndnfparser.dsl.constructs.Object;
import com.ndnfparser.dsl.constructs.Reference;
import com.ndnfparser.dsl.constructs.Type;
import com.ndnfparser.dsl.constructs.Value;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The filter language. A filter is one expression: any JSON text, where a bare name
 * (letters, digits, _, @ and ., not starting with a digit) may also be an object key and,
 * as a value, refers to that member of the input object; match(text, regex) gives the
 * first group (or the whole match) of a regex find on text, or null. Object members
 * whose value is null are left out.
 */
public class Language {

	/**
	 * One shared constant for every absent or null result, so callers can call getValue() without
	 * checking for a null Value.
	 */
	private static final Value NULL = new Value(Type.NULL, null);

	private Function<Object, Value> expression;
	private String source;
	/**
	 * After each parse method returns, pos points just past the construct it read; error messages
	 * report this position.
	 */
	private int pos;

	/** Compiles the filter; throws IllegalArgumentException naming the position of a syntax error. */
	public void compile(String source) {
		this.source = source;
		pos = 0;
		Function<Object, Value> parsed = parseExpression();
		// Trailing text is rejected: for "1 2", the 1 is parsed and then the '2' at position 2
		// fails.
		skipSpace();
		if (pos < source.length()) {
			throw error("end of filter expected");
		}
		// Assigned only after the whole text has parsed, so a compile that throws leaves any
		// earlier filter in place.
		expression = parsed;
	}

	/** Evaluates the compiled filter against the input object. */
	public Value execute(Object input) {
		// Before the first successful compile, expression is null.
		return expression.apply(input);
	}

	private Function<Object, Value> parseExpression() {
		skipSpace();
		// At the end of the text, peek gives '\0', which falls through to parseName; that throws
		// "value expected".
		char c = peek();
		if (c == '{') {
			return parseObject();
		}
		if (c == '[') {
			return parseArray();
		}
		if (c == '"') {
			return constant(new Value(Type.STRING, parseString()));
		}
		if (c == '-' || Character.isDigit(c)) {
			return constant(new Value(Type.NUMBER, parseNumber()));
		}
		// A name directly followed by '(' is always a call, even "true(", which then fails as an
		// unknown function.
		String name = parseName();
		if (accept('(')) {
			return parseMatch(name);
		}
		switch (name) {
		case "true":
		case "false":
			return constant(new Value(Type.BOOLEAN, Boolean.valueOf(name)));
		case "null":
			return constant(NULL);
		default:
			Reference reference = new Reference(name);
			return input -> {
				Value value = input.get(reference);
				// A missing member and a member holding null both become NULL, so an enclosing
				// object leaves this member out.
				return value == null || value.getValue() == null ? NULL : value;
			};
		}
	}

	private Function<Object, Value> parseObject() {
		pos++;
		Map<String, Function<Object, Value>> members = new LinkedHashMap<>();
		if (!accept('}')) {
			do {
				skipSpace();
				// Keys may be quoted strings or bare names. A repeated key keeps its first
				// position but takes the last expression.
				String key = peek() == '"' ? parseString() : parseName();
				expect(':');
				members.put(key, parseExpression());
			} while (accept(','));
			expect('}');
		}
		return input -> {
			Object result = new Object();
			members.forEach((key, member) -> {
				Value value = member.apply(input);
				// Members whose value is null are dropped: {a: null} evaluates to {}. Array items
				// are not filtered, so [null] keeps one item.
				if (value.getValue() != null) {
					result.set(new Reference(key), value);
				}
			});
			return new Value(Type.OBJECT, result);
		};
	}

	private Function<Object, Value> parseArray() {
		pos++;
		List<Function<Object, Value>> items = new ArrayList<>();
		if (!accept(']')) {
			do {
				items.add(parseExpression());
			} while (accept(','));
			expect(']');
		}
		return input -> {
			List<Value> result = new ArrayList<>();
			items.forEach(item -> result.add(item.apply(input)));
			return new Value(Type.ARRAY, result);
		};
	}

	private Function<Object, Value> parseMatch(String name) {
		if (!name.equals("match")) {
			throw error("unknown function " + name);
		}
		Function<Object, Value> text = parseExpression();
		expect(',');
		Function<Object, Value> regex = parseExpression();
		expect(')');
		return input -> {
			java.lang.Object t = text.apply(input).getValue();
			if (t == null) {
				return NULL;
			}
			// The regex is itself an expression, so it is compiled on every evaluation. A bad
			// pattern throws here at execute time, not in compile.
			Matcher matcher = Pattern.compile(String.valueOf(regex.apply(input).getValue())).matcher(t.toString());
			if (!matcher.find()) {
				return NULL;
			}
			// Takes group 1 if the pattern has any groups, else the whole match. For example,
			// "\\[(\\w+)\\]" on "x [WARN] y" gives WARN. A group that did not take part gives
			// null, which becomes NULL.
			String found = matcher.group(matcher.groupCount() > 0 ? 1 : 0);
			return found == null ? NULL : new Value(Type.STRING, found);
		};
	}

	private String parseString() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (pos < source.length()) {
			char c = source.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				char e = peek();
				pos++;
				switch (e) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case '"': case '\\': case '/': c = e; break;
				case 'u':
					// Needs exactly four hex digits, which are stored as a single char.
					if (pos + 4 > source.length() || !source.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
						throw error("four hex digits expected");
					}
					c = (char) Integer.parseInt(source.substring(pos, pos + 4), 16);
					pos += 4;
					break;
				default:
					// Steps back so that the error position points at the escape character.
					pos--;
					throw error("unknown escape");
				}
			}
			sb.append(c);
		}
		throw error("unterminated string");
	}

	private BigDecimal parseNumber() {
		int start = pos;
		// Takes every sign, dot, exponent and digit greedily and lets BigDecimal judge the token.
		// "1-2" is read as one token and rejected. BigDecimal keeps the scale, so -1.50 is written
		// back as -1.50.
		while (pos < source.length() && "+-.eE0123456789".indexOf(source.charAt(pos)) >= 0) {
			pos++;
		}
		try {
			return new BigDecimal(source.substring(start, pos));
		} catch (NumberFormatException e) {
			// Resets pos so that the error points at the start of the number.
			pos = start;
			throw error("bad number");
		}
	}

	private String parseName() {
		int start = pos;
		while (pos < source.length() && isNameChar(source.charAt(pos))) {
			pos++;
		}
		// Rejects an empty name and a name that starts with a digit. For "{level: }", the '}' at
		// position 8 gives "value expected at position 8".
		if (pos == start || Character.isDigit(source.charAt(start))) {
			pos = start;
			throw error("value expected");
		}
		return source.substring(start, pos);
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '.';
	}

	private static Function<Object, Value> constant(Value value) {
		return input -> value;
	}

	private boolean accept(char c) {
		// Skips whitespace first, so callers of accept and expect need not do so.
		skipSpace();
		if (peek() != c) {
			return false;
		}
		pos++;
		return true;
	}

	private void expect(char c) {
		if (!accept(c)) {
			throw error("'" + c + "' expected");
		}
	}

	private char peek() {
		// '\0' marks the end of the text, so a literal NUL character in the filter looks the same
		// as the end.
		return pos < source.length() ? source.charAt(pos) : '\0';
	}

	private void skipSpace() {
		while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("filter syntax error: " + what + " at position " + pos);
	}
}
