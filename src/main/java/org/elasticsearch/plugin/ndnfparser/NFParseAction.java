/*
 * Implements a REST endpoint that takes newline-delimited JSON log batches, runs each message
 * through a compiled filter program chosen by the batch's tier and server, and indexes the results
 * with one bulk request. Filter programs and output settings are loaded from parser_plugin_*
 * indices into two maps. The maps are rebuilt lazily by the first ingest request after startup, or
 * after the reload endpoint raises the shared static flag. Each message yields an action line from
 * getIndexPart and a source document: static header fields, an optional sequence number and
 * timestamp, then parsed fields from getParsedData, which also closes the object.
 */
package org.elasticsearch.plugin.ndnfparser;

import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;
import static org.elasticsearch.rest.RestRequest.Method.PUT;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ndnfparser.dsl.Language;
import com.ndnfparser.dsl.constructs.Reference;
import com.ndnfparser.dsl.constructs.Type;
import com.ndnfparser.dsl.constructs.Value;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActiveShardCount;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.injection.api.Inject;
import org.elasticsearch.node.Node;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestRefCountedChunkedToXContentListener;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NFParseAction extends BaseRestHandler {



	private final Logger logger = LogManager.getLogger(getClass());
	/**
	 * POST and PUT share each path; the {index} segment becomes the bulk default index, and {type}
	 * is read into defaultType.
	 */
	public List<Route> routes() {
		return List.of(
				new Route(POST, "/nd_nfparse"),
				new Route(PUT, "/nd_nfparse"),
				new Route(POST, "/{index}/nd_nfparse"),
				new Route(PUT, "/{index}/nd_nfparse"),
				new Route(POST, "/{index}/{type}/nd_nfparse"),
				new Route(PUT, "/{index}/{type}/nd_nfparse"));
	}

	/**
	 * Read once from the multi-request explicit-index setting and passed to BulkRequest.add, which
	 * uses it to decide whether action lines may name their own index, as every action line built
	 * here does.
	 */
	private final boolean allowExplicitIndex;
	Settings settings;
	RestController controller;
	/**
	 * Maps a tier regular expression to a map of server regular expressions to compiled filter
	 * programs. addconfig replaces it as a whole and nothing here mutates it after publication, so
	 * readers see either the old set or the new set.
	 */
	volatile Map<String, Map<String, Language>> mapfilter;
	/**
	 * Maps raw tier and server names, as written in output index names, to decoded output
	 * configuration text, which getIndexPart parses as JSON.
	 */
	volatile Map<String, Map<String, String>> mapoutput;
	/**
	 * Static, so it is shared by every handler instance. True means the maps must be rebuilt
	 * before the next ingest request uses them; it starts true so the first request loads the
	 * configuration.
	 */
	private static volatile boolean conflag = true;
	private String nodeName;

	/**
	 * Counter for logsequence on this handler instance; addAndGet(1) gives the first tagged
	 * message 1, and the value keeps growing across requests.
	 */
	AtomicInteger Seq_num = new AtomicInteger(0);
	@Inject
	public NFParseAction(Settings settings, RestController controller) {

		// Reload endpoint: it only raises the flag, and the search and recompilation happen inside
		// the next ingest request's synchronized block.
		controller.registerHandler(

						new BaseRestHandler() {
							public String getName() {
								return "nd-nfparser_reload";
							}

							@Override
							protected BaseRestHandler.RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
								// Shares the monitor with prepareRequest, so a reload that arrives
								// during a rebuild waits, then forces one more rebuild on the next
								// request.
								synchronized (NFParseAction.this) {
									conflag = true;
								}
								RegexpKeyedMap rmap = new RegexpKeyedMap();
								rmap.getCacheHashmap().clear();

								final RestResponse bytesRestResponse = new RestResponse(RestStatus.OK, "Done, configuration has been reloaded");
								return channel -> channel.sendResponse(bytesRestResponse);
							}
							public List<Route> routes() {

								return List.of(

										new Route(GET, "/nd_nfparse/reload")

								);
							}
						});


		controller.registerHandler(

				new BaseRestHandler() {
					@Override
					public String getName() {
						return "nd-nfparser_testconfig";
					}

					@Override
					protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {

						// first line is the filter configuration, second line the log to parse
						String[] req = request.content().utf8ToString().split("\\n");
						// Lines after the second are ignored.
						if (req.length < 2) {
							throw new IllegalArgumentException("the filter goes on the first line, the log line on the second");
						}
						String config = req[0];
						String logs = req[1];

						Language lang = new Language();
						// Compiled for this request only; the program is not stored in mapfilter.
						lang.compile(config);
						com.ndnfparser.dsl.constructs.Object testinput = new com.ndnfparser.dsl.constructs.Object();


						try {
							// Only message is set here, whereas ingest sets every Message and
							// Header field.
							testinput.set(new Reference("message"), new Value(Type.STRING, logs));
						} catch (Exception e) {
							e.printStackTrace();
							RuntimeException ex = new RuntimeException("unable to get message:");
							ex.initCause(e);
							throw ex;
						}
						com.ndnfparser.dsl.constructs.Object objtest;

						try {
							// The program's result must be a DSL Object; any other result fails
							// the cast and is reported as the parse error.
							objtest = (com.ndnfparser.dsl.constructs.Object) lang.execute(testinput).getValue();
						} catch (Exception e) {
							e.printStackTrace();
							RuntimeException ex = new RuntimeException("unable to parse logs:");
							ex.initCause(e);
							throw ex;
						}

						return channel -> channel.sendResponse(
								new RestResponse(RestStatus.OK, "application/json", objtest.toJson())
						);
					}
					public List<Route> routes() {

						return List.of(

								new Route(POST, "/nd_nfparse/testfilter")

						);
					}
				});


		this.allowExplicitIndex = MULTI_ALLOW_EXPLICIT_INDEX.get(settings);
		this.settings = settings;
		this.controller = controller;
		this.nodeName = Node.NODE_NAME_SETTING.get(settings);
	}

	@Override
	public String getName() {
		return "nd-nfparser plugin";
	}

	@Override
	public RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {

		Date date = new Date();
		logger.debug("[nd_nfparse] Received request at:" +date);


		// One bulk request collects every message from every line of the body.
		BulkRequest bulkRequest = new BulkRequest();
		String defaultIndex = request.param("index");
		String defaultType = request.param("type");
		String defaultRouting = request.param("routing");
		FetchSourceContext defaultFetchSourceContext = FetchSourceContext.parseFromRestRequest(request);
		String defaultPipeline = request.param("pipeline");
		String waitForActiveShards = request.param("wait_for_active_shards");
		// wait_for_active_shards, timeout and refresh follow the standard bulk request parameters.
		if (waitForActiveShards != null) {
			bulkRequest.waitForActiveShards(ActiveShardCount.parseString(waitForActiveShards));
		}
		bulkRequest.timeout(request.paramAsTime("timeout", BulkShardRequest.DEFAULT_TIMEOUT));
		bulkRequest.setRefreshPolicy(request.param("refresh"));

		// The first request to see the flag runs addconfig while holding the lock; concurrent
		// requests wait and then use the new maps.
		synchronized (this) {
			if (this.conflag) {
				addconfig(this.conflag,client);
			}
			this.conflag = false;
		}

		// Each body line is one JSON batch with a header and a list of messages; split drops
		// trailing empty strings, so a final newline adds no line.
		String[] lines = request.content().utf8ToString().split("\\n");

		// A new mapper per request; unknown JSON properties are ignored instead of failing the
		// line.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		StringBuilder sb = new StringBuilder();
		// Its cache lives only for this request, so repeated tier and server pairs within one body
		// skip the regex search.
		RegexpKeyedMap rexmap = new RegexpKeyedMap();

		for (String st : lines) {

			// Runs for each line: the reflection and Jackson work below run privileged, which
			// requires the caller to hold SpecialPermission when a security manager is installed.
			SecurityManager sm = System.getSecurityManager();

			if (sm != null) {
				sm.checkPermission(new SpecialPermission());
			}

			AccessController.doPrivileged(
					new PrivilegedAction<Void>() {
						@Override
						public Void run()  {
							try {
								HeaderFields header = mapper.readValue(st, HeaderFields.class);
								List<Message> msgpart = header.getMsg();
								// Tier and server are lowercased before lookup because the
								// patterns come from index names, which Elasticsearch keeps
								// lowercase.
								String tier = header.getHeader().getTier().toLowerCase();
								String server = header.getHeader().getServer().toLowerCase();

								// Null when no pattern matches: lan.execute then throws, the error
								// is logged, obj stays null, and getParsedData turns that into the
								// _parsefailure tag.
								Language lan = rexmap.get(tier, server, mapfilter);

								for (Message msg : msgpart) {



									logger.debug("message part received [" + msg + " ]");

									com.ndnfparser.dsl.constructs.Object obj = null;

									com.ndnfparser.dsl.constructs.Object input = new com.ndnfparser.dsl.constructs.Object();

									// Every declared field of Message becomes a string-typed input
									// variable named after the field, so a new Message field
									// reaches the filter with no change here.
									Field[] msgfield = Message.class.getDeclaredFields();

									// copy every message field into the parser input
									for (int i = 0; i < msgfield.length; i++) {
										try {
											msgfield[i].setAccessible(true);

											// message is converted with toString; other fields are
											// cast to String, so a non-String value throws, is
											// logged and that field is skipped, and a null message
											// is skipped the same way.
											if (msgfield[i].getName().equals("message")) {
												input.set(new Reference(msgfield[i].getName()), new Value(Type.STRING, msgfield[i].get(msg).toString()));
											} else {

												input.set(new Reference(msgfield[i].getName()), new Value(Type.STRING, (String) msgfield[i].get(msg)));
											}

										} catch (Exception ex) {
											logger.error("Exception at message fields " + ex);
										}
									}

									// Header fields are copied the same way, each cast to String.
									Field[] f = Header.class.getDeclaredFields();

									// copy every header field into the parser input
									for (int i = 0; i < f.length; i++) {
										try {
											f[i].setAccessible(true);
											input.set(new Reference(f[i].getName()), new Value(Type.STRING, (String) f[i].get(header.getHeader())));
										} catch (Exception ex) {
											logger.error("Exception at header fields " + ex);
										}
									}

									try {

										obj = (com.ndnfparser.dsl.constructs.Object) lan.execute(input).getValue();

									} catch (Exception ex) {
										logger.error("Exception at calling language " + ex);
									}

									String count = header.getHeader().getCount();
									// The source object is opened here and left without its
									// closing brace, which getParsedData supplies. Newlines and
									// carriage returns are removed from the message, and
									// backslashes in path become forward slashes before JSON
									// escaping, so the document stays on one bulk line.
									String statictemplate = "{\"tier\":\"" + JSONObject.escape(header.getHeader().getTier()) +
											"\",\"server\":\"" + JSONObject.escape(header.getHeader().getServer()) +
											"\",\"host\":\"" + JSONObject.escape(header.getHeader().getHost()) +
											"\",\"ver\":\"" + JSONObject.escape(header.getHeader().getVer()) +
											"\",\"message\":\"" + JSONObject.escape(msg.getMessage().toString().replaceAll("\n", "").replaceAll("\r", "")) +
											"\",\"path\":\"" + JSONObject.escape(header.getHeader().getPath().replaceAll("\\\\", "/"))+ '\"';


									// getSequence is evaluated for each message and searches the
									// agent configuration indices each time it is called.
									if(getSequence(client,count)) {
										statictemplate +=",\"logsequence\":"+  Seq_num.addAndGet(1);
									}
									logger.debug("static template for every logs:[ "+statictemplate+" ]" );

									String logdate = "";
									String logtimestamp = null;

									// An agent timestamp wins; @timestamp is read from the parsed
									// result only when the agent sent none. If obj is null, the
									// NullPointerException is logged and logdate stays empty.
									if(msg.getTimestamp() == null) {

										try {
											logtimestamp = (String)obj.get(new Reference("@timestamp")).getValue();
											logger.debug("logtimestamp from parsed data: [ "+logtimestamp+" ]" );
										}
										catch(NullPointerException ex) {
											logger.error("Exception at  getting logtimestamp " + ex);
										}
									}
									if(logtimestamp != null || msg.getTimestamp() != null) {
										// A parsed @timestamp is already among the parsed fields,
										// so only its date part is taken: the text before the
										// first T, or the whole string when there is no T.
										if(logtimestamp != null) {
											String[] parts = logtimestamp.split("T");
											logdate = parts[0];

										}
										else {


											logtimestamp = msg.getTimestamp();
											logger.debug("logtimestamp from agent [ "+logtimestamp+" ]" );

											String[] parts = logtimestamp.split("T");
											logdate = parts[0];

											// The agent timestamp is not among the parsed fields,
											// so it is added to the static part.
											String datetemplate = "\"@timestamp\":\""+JSONObject.escape(logtimestamp)+"\" ";

											statictemplate += ","+datetemplate;
										}
									}


									String actionpart = getIndexPart(msg, logdate, tier, server);
									logger.info("action part ["+actionpart +" ]");

									String parsedData = getParsedData(obj,tier,server);
									logger.info("dynamic parserd data to index:  [ "+parsedData +" ]");
									// Each message contributes an action line followed by a source
									// line, the bulk NDJSON layout.
									sb.append(actionpart+"\n"+statictemplate+parsedData+"\n");
									logger.debug("string builder: [ " +sb+" ]");


								}


							} catch (Exception ex) {

								logger.error("Exception at" + ex);
								// A failure on any line aborts the whole request, including lines
								// already in sb; checked exceptions are wrapped so they can leave
								// run().
								throw ex instanceof RuntimeException ? (RuntimeException) ex : new IllegalArgumentException(ex);
							}
							return null;
						}

					});
		}

		try {
			// defaultIndex comes from the {index} path segment, while every action line built
			// above names _index explicitly.
			bulkRequest.add(new BytesArray(sb.toString()), defaultIndex, defaultRouting,
					defaultFetchSourceContext, defaultPipeline, null, null,
					null, allowExplicitIndex, request.getXContentType(), RestApiVersion.current());


			logger.info("Dtaa@@@@@@:  [ " +sb.toString() +" ]");
			System.out.println("Dtaa@@@@@@:  [ " +sb.toString() +" ]");

			// The bulk runs once the channel is ready, and its response is streamed back through
			// the chunked listener.
			return channel -> client.bulk(bulkRequest, new RestRefCountedChunkedToXContentListener<>(channel));
						
		}catch(Exception ex){
			// Errors from parsing the assembled bulk body are returned as a 500 with the message
			// in a JSON error field.
			logger.error("Exception at bulk indexing " + ex);
			return channel -> channel.sendResponse(
	                new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, "application/json", "{\"error\":\"" + JSONObject.escape(ex.getMessage()) + "\"}")
	         );
			

		}
		
		
	}

	@Override
	public boolean canTripCircuitBreaker() {
		return false;
	}

	/**
	 * Decides whether messages get a logsequence field. It returns true when the header count is
	 * exactly "true" after trimming, or else when a stored agent yml configuration has a
	 * sequence_count line whose value is true; a NullPointerException ends in false.
	 */
	private boolean getSequence(NodeClient client, String count) {
		HashMap<String, String> seq_map = new HashMap<String, String>();

		// Fetches up to 10000 configuration documents; the search runs before the count check.
		SearchResponse searchResponse = client.prepareSearch("nfagent_config_yml*").setSize(10000).execute().actionGet();


		try {
			if(count != null && count.trim().equals("true")) {
				return true;
			}

			// look for a "sequence_count" entry in the stored agent yml configuration
			searchResponse.getHits().forEach(hit -> {
				Map<String, Object> result = hit.getSourceAsMap();

				String name = (String) result.get("name");

				if (name.contains("yml")) {
					String index = hit.getIndex();
					logger.debug("index name" +index);

					byte[] blobBytesDecoded = Base64.getDecoder().decode(result.get("blob").toString());
					String blobDecoded = new String(blobBytesDecoded, StandardCharsets.UTF_8);

					String[] rows = blobDecoded.split("\n");

					for(int i=0;i<rows.length;i++) {

						if(rows[i].trim().startsWith("sequence_count")) {

							String field [] = rows[i].split(":");
							seq_map.put(field[0].trim(),field[1].trim());
							logger.debug("field name: "+field[0].trim() +"and field value:"+ field[1].trim());
							return;

						}
					}

				}

			});

			if(! seq_map.isEmpty() && seq_map.get("sequence_count").equals("true")) {

				return true;
			}

		}
		catch(NullPointerException e) {
			return false;
		}
		return false;
	}

	/**
	 * Builds the bulk action line. The index base is nd-nfsupport unless the output configuration
	 * for this exact tier and server is JSON with an index key: {"index":"weblogs"} with logdate D
	 * yields _index weblogs-D. A missing tier, server or unparsable text is logged and keeps the
	 * default; unlike filters, outputs match by exact name, not by pattern.
	 */
	private String getIndexPart(Message msg,String logdate,String tier, String server) {
		String nfindex = "nd-nfsupport";
		String outputfile ="";
		try {
			outputfile =	mapoutput.get(tier).get(server);
		}
		catch(Exception ex) {

			logger.error("Exception at getting output conf file" + ex);
		}

		JSONParser jp = new JSONParser();
		try {

			JSONObject jsonObject = (JSONObject) jp.parse(outputfile);

			nfindex = (String) jsonObject.get("index");


		}
		catch(Exception ex) {
			logger.error(ex);
		}

		String action = "{\"index\": {\"_index\":\""+JSONObject.escape(nfindex+"-"+logdate)+"\"}}";
		return action;
	}



	/**
	 * Produces the tail of the source document: a comma, the result's fields without their outer
	 * braces, and the closing brace. A null result or an empty object ({} has length 2) yields
	 * only a tags field marking _parsefailure.
	 */
	private String getParsedData(com.ndnfparser.dsl.constructs.Object obj, String tier, String server) {
		String rextemplate ="";
		int rexlen = 0;

		String tags = ",\"tags\":\"[_parsefailure]\"}\n";

		try {
			rexlen = obj.toJson().length();

			logger.debug("Length of rexlen ["+rexlen+" ]");
			if(rexlen <=2) {
				return tags;
			}

			// strip the outer braces so the fields can be appended to the static template
			rextemplate = obj.toJson().replaceAll("\n","").substring(1,rexlen-1);
			logger.info("rextemplate data [ "+rextemplate+" ]");

			String rightsubpart ="";
			String leftsubpart ="";

			// A getresult array holds escaped JSON text; the span from getresult up to the first
			// "] loses its backslashes, its opening and doubled quotes, so its fields are spliced
			// in place of the array and text after that "] is dropped.
			// "a":"1","getresult":["\"b\":\"2\""] becomes ,"a":"1","b":"2"}.
			if(rextemplate.contains("\"getresult\":[\"")) {

				leftsubpart = rextemplate.substring(0,rextemplate.indexOf("\"getresult\":[\""));
				rightsubpart = rextemplate.substring(rextemplate.indexOf("\"getresult\":[\""),
						rextemplate.indexOf("\"]")).replaceAll("\\\\","");

				rightsubpart = rightsubpart.replaceFirst("\"getresult\":\\[\"","");


				rightsubpart = rightsubpart.replaceAll("\"\"","\"");

				logger.debug("leftsubpart when any plugin is used [ "+leftsubpart+" ]");
				logger.debug("rightsubpart when any plugin is used [ "+rightsubpart+" ]");

				return ","+leftsubpart+rightsubpart+"}";
			}
			// Without getresult every square bracket is removed, so "x":["1"] becomes "x":"1".
			rextemplate = rextemplate.replaceAll("(\\[|\\])","");
		}
		catch(NullPointerException ex) {

			logger.debug("Exception at parsing data"+ ex);
			return tags;
		}
		return ","+rextemplate+"}";
	}


	/**
	 * Rebuilds both maps from up to 10000 documents in parser_plugin_* indices. Filter documents
	 * are base64-decoded and compiled, and output documents are kept as decoded text. The maps are
	 * built locally and published by single volatile writes, so running lookups keep the old ones.
	 * If a hit fails, the exception leaves before the flag is lowered, so the next request
	 * retries.
	 */
	private void addconfig(boolean conflag,NodeClient client) {


		if(conflag) {

			Map<String, Map<String, Language>> mapfilter = new HashMap<>() ;
			Map<String, Map<String, String>> mapoutput = new HashMap<>();

			SearchResponse searchResponse = client.prepareSearch("parser_plugin_*").setSize(10000).execute().actionGet();


			searchResponse.getHits().forEach(hit -> {
				Map<String, Object> result = hit.getSourceAsMap();

				String name = (String) result.get("name");


				if (name.contains("filter")) {
					String index = hit.getIndex();

					// For index parser_plugin_web*_app1, tier is web* and server is app1.
					String [] field = index.split("_");
					String tier = field[2];
					String server = field[3];
					// turn the '*' wildcards of the index name into a regular expression
					String efftier = Stream.of(tier.split("")).map(part -> {
						if (part.equals("*")) {
							return ".*";
						} else return "(" + part + ")";
					}).reduce("", (prev, cur) -> prev + cur);

					String effserver = Stream.of(server.split("")).map(part -> {
						if (part.equals("*")) {
							return ".*";
						} else return "(" + part + ")";
					}).reduce("", (prev, cur) -> prev + cur);

					byte[] blobBytesDecoded = Base64.getDecoder().decode(result.get("blob").toString());
					String blobDecoded = new String(blobBytesDecoded, StandardCharsets.UTF_8);

					Language lan = new Language();
					lan.compile(blobDecoded);

					// A later hit for the same pattern pair replaces the earlier program.
					if (mapfilter.get(efftier) == null) {
						mapfilter.put(efftier, new HashMap<>());
					}
					mapfilter.get(efftier).put(effserver, lan);


				}
				if (name.contains("output")) {
					String index = hit.getIndex();

					String [] field = index.split("_");
					String tier = field[2];
					String server = field[3];

					byte[] blobBytesDecoded = Base64.getDecoder().decode(result.get("blob").toString());
					String blobDecoded = new String(blobBytesDecoded, StandardCharsets.UTF_8);

					// Output keys keep the raw index name parts, wildcards included, and
					// getIndexPart looks them up by exact name.
					if (mapoutput.get(tier) == null) {
						mapoutput.put(tier, new HashMap<>());
					}

					mapoutput.get(tier).put(server, blobDecoded);

				}

			});
			this.mapfilter = mapfilter;
			this.mapoutput = mapoutput;
		}
	}

}
