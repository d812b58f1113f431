/*
 * Integration tests that talk HTTP to a running Elasticsearch with the plugin loaded. They store
 * filter and output settings as Base64 blobs in indices named after tier and server, and call the
 * reload endpoint. Then they post NDJSON agent lines and read back each indexed document. All
 * tests share the cluster's data, so the setup first deletes agent configuration that would add a
 * logsequence to every line.
 */
package org.elasticsearch.plugin.ndnfparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the Elasticsearch that elasticsearch.sh started with the plugin; the README's examples. */
public class NFParseIT {

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Takes a leading date-time and the first run of three or more capital letters, and copies
	 * host into node.
	 */
	private static final String FILTER = "{\"@timestamp\": match(message, \"^([0-9-]+T[0-9:]+)\"), level: match(message, \"([A-Z]{3,})\"), node: host}";
	/**
	 * The exact body the reload endpoint is expected to answer.
	 */
	private static final String RELOADED = "Done, configuration has been reloaded";

	/**
	 * Every request carries the NDJSON content type, even a GET or DELETE; a null body sends none.
	 */
	private static HttpResponse<String> send(String method, String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9200" + path))
				.header("Content-Type", "application/x-ndjson")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.build();
		return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * tierServer is the lowercase tier and server joined by '_', and the document id is the blob's
	 * name. refresh=true makes the blob visible to the next reload at once.
	 */
	private static void store(String tierServer, String name, String blob) throws Exception {
		String encoded = Base64.getEncoder().encodeToString(blob.getBytes(StandardCharsets.UTF_8));
		send("PUT", "/parser_plugin_" + tierServer + "/_doc/" + name + "?refresh=true", "{\"name\":\"" + name + "\",\"blob\":\"" + encoded + "\"}");
	}

	/**
	 * Values are inserted raw, so they must not contain quotes or backslashes.
	 */
	private static String line(String tier, String host, String count, String messages) {
		return "{\"header\":{\"tier\":\"" + tier + "\",\"server\":\"Tomcat\",\"host\":\"" + host
				+ "\",\"ver\":\"1.0\",\"path\":\"/var/log/app.log\",\"count\":\"" + count + "\"},\"msg\":[" + messages + "]}";
	}

	/** Posts agent lines to path and gives back the documents that were indexed. */
	private static List<JsonNode> parse(String path, String... lines) throws Exception {
		// The lines are joined with newlines and end with one, as NDJSON needs. The answer is
		// expected to list one item per indexed document.
		JsonNode items = JSON.readTree(send("POST", path + "?refresh=true", String.join("\n", lines) + "\n").body()).get("items");
		List<JsonNode> docs = new ArrayList<>();
		for (JsonNode item : items) {
			JsonNode index = item.get("index");
			// Reads each document back by index and id, to check the stored _source.
			docs.add(JSON.readTree(send("GET", "/" + index.get("_index").asText() + "/_doc/" + index.get("_id").asText(), null).body()));
		}
		return docs;
	}

	/** Agent configuration left in the data by an earlier run would add a logsequence to every line. */
	@BeforeClass
	public static void clearAgentConfig() throws Exception {
		// h=index lists one index name per line; the names are joined with commas for a single
		// delete.
		String names = send("GET", "/_cat/indices/nfagent_config_yml*?h=index", null).body().trim();
		if (!names.isEmpty()) {
			assertEquals(200, send("DELETE", "/" + names.replaceAll("\\s+", ","), null).statusCode());
		}
	}

	@Test
	public void testfilterAnswersTheParsedFields() throws Exception {
		// The first line of the body is the filter and the rest is the message. The answer has no
		// node, so host resolves to null there.
		HttpResponse<String> parsed = send("POST", "/nd_nfparse/testfilter", FILTER + "\n2026-12-16T08:00:00 WARN disk low\n");
		assertEquals(200, parsed.statusCode());
		assertEquals("{\"@timestamp\":\"2026-12-16T08:00:00\",\"level\":\"WARN\"}", parsed.body());
		assertEquals(400, send("POST", "/nd_nfparse/testfilter", "{level: }\nWARN disk low\n").statusCode());
	}

	@Test
	public void parsesAndIndexesAgentLines() throws Exception {
		// Filter and output for tier Default and server Tomcat; the output names the index prefix
		// myapp.
		store("default_tomcat", "filter", FILTER);
		store("default_tomcat", "output", "{\"index\":\"myapp\"}");
		assertEquals(RELOADED, send("GET", "/nd_nfparse/reload", null).body());

		// The first message has its own timestamp and the filter finds none in it, so that
		// timestamp stays. The second message gets @timestamp from the filter. In both cases the
		// day of @timestamp picks the index.
		List<JsonNode> docs = parse("/nd_nfparse", line("Default", "h1", "true",
				"{\"message\":\"INFO service started\",\"timestamp\":\"2026-12-15T09:00:00Z\"},{\"message\":\"2026-12-16T08:00:00 WARN\\tdisk low\"}"));
		// No filter is stored for tier Unknown, so despite the myapp path the document goes to
		// nd-nfsupport with a _parsefailure tag.
		docs.addAll(parse("/myapp/nd_nfparse", line("Unknown", "h2", "false",
				"{\"message\":\"no filter for this one\",\"timestamp\":\"2026-12-16T09:30:00Z\"}")));

		String common = "\"server\":\"Tomcat\",\"ver\":\"1.0\",\"path\":\"/var/log/app.log\"";
		String[][] expected = {
				{"myapp-2026-12-15", "{\"tier\":\"Default\",\"host\":\"h1\"," + common + ",\"message\":\"INFO service started\","
						+ "\"@timestamp\":\"2026-12-15T09:00:00Z\",\"level\":\"INFO\",\"node\":\"h1\"}"},
				{"myapp-2026-12-16", "{\"tier\":\"Default\",\"host\":\"h1\"," + common + ",\"message\":\"2026-12-16T08:00:00 WARN\\tdisk low\","
						+ "\"@timestamp\":\"2026-12-16T08:00:00\",\"level\":\"WARN\",\"node\":\"h1\"}"},
				{"nd-nfsupport-2026-12-16", "{\"tier\":\"Unknown\",\"host\":\"h2\"," + common + ",\"message\":\"no filter for this one\","
						+ "\"@timestamp\":\"2026-12-16T09:30:00Z\",\"tags\":\"[_parsefailure]\"}"}};
		assertEquals(expected.length, docs.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], docs.get(i).get("_index").asText());
			ObjectNode source = (ObjectNode) docs.get(i).get("_source");
			// Only the two parsed documents carry logsequence. Its value varies, so the test only
			// checks that it is an integer and then removes it.
			if (i < 2) {
				assertTrue(source.remove("logsequence").isInt());
			}
			// Comparing JSON trees makes member order irrelevant.
			assertEquals(JSON.readTree(expected[i][1]), source);
		}
		// a line that can't be read fails the request, and nothing of it is indexed
		assertEquals(400, send("POST", "/nd_nfparse", line("Default", "h1", "false",
				"{\"message\":\"m\",\"timestamp\":\"2026-12-16T09:30:00Z\"}") + "\n{\"header\":\n").statusCode());
	}

	@Test
	public void reloadsWhileParsingKeepEveryMessageOnItsFilter() throws Exception {
		store("default_tomcat", "filter", FILTER);
		store("default_tomcat", "output", "{\"index\":\"myapp\"}");
		String body = line("Default", "h4", "false", String.join(",",
				Collections.nCopies(50, "{\"message\":\"m\",\"timestamp\":\"2026-12-17T00:00:00Z\"}"))) + "\n";
		List<Callable<String>> calls = new ArrayList<>();
		// 300 calls on 8 threads, and every third call reloads. No answer may mention
		// nd-nfsupport, so no message may fall to the failure index while a reload runs.
		for (int i = 0; i < 300; i++) {
			calls.add(i % 3 == 0 ? () -> send("GET", "/nd_nfparse/reload", null).body() : () -> send("POST", "/nd_nfparse", body).body());
		}
		for (Future<String> answer : Executors.newFixedThreadPool(8).invokeAll(calls)) {
			assertFalse(answer.get(), answer.get().contains("nd-nfsupport"));
		}
	}

	@Test
	public void reloadTakesTheStoredFilterAnew() throws Exception {
		String reload = line("Reload", "h3", "false", "{\"message\":\"m\",\"timestamp\":\"2026-12-16T10:00:00Z\"}");
		store("reload_tomcat", "filter", "{stage: \"old\"}");
		send("GET", "/nd_nfparse/reload", null);
		assertEquals("old", parse("/nd_nfparse", reload).get(0).get("_source").get("stage").asText());

		store("reload_tomcat", "filter", "{stage: \"new\"}");
		// Storing a new filter changes nothing until the next reload.
		assertEquals("old", parse("/nd_nfparse", reload).get(0).get("_source").get("stage").asText());
		assertEquals(RELOADED, send("GET", "/nd_nfparse/reload", null).body());
		assertEquals("new", parse("/nd_nfparse", reload).get(0).get("_source").get("stage").asText());

		// every stored filter is read, not only the first ten
		String[] many = new String[11];
		// Eleven tier and server pairs, more than ten, each with a filter that writes its own
		// number.
		for (int i = 0; i < many.length; i++) {
			store("many" + i + "_tomcat", "filter", "{n: \"" + i + "\"}");
			many[i] = line("Many" + i, "h3", "false", "{\"message\":\"m\",\"timestamp\":\"2026-12-16T10:00:00Z\"}");
		}
		send("GET", "/nd_nfparse/reload", null);
		List<JsonNode> docs = parse("/nd_nfparse", many);
		for (int i = 0; i < many.length; i++) {
			// The documents come back in the order the lines were posted.
			assertEquals(String.valueOf(i), docs.get(i).get("_source").get("n").asText());
		}
	}
}
