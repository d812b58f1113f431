package org.elasticsearch.plugin.ndnfparser;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ndnfparser.dsl.Language;

import java.util.Map;

import org.junit.Test;

public class RegexpKeyedMapTest {

	@Test
	public void picksTheFilterOfTheMatchingTierAndServer() {
		Language tomcat = new Language();
		Language anyServer = new Language();
		// as addconfig builds them: each character of the tier and server in a group, a '*' as .*
		Map<String, Map<String, Language>> filters = Map.of("(d)(e)(f)(a)(u)(l)(t)",
				Map.of("(t)(o)(m)(c)(a)(t)", tomcat, ".*", anyServer));

		assertSame(tomcat, new RegexpKeyedMap().get("default", "tomcat", filters));
		assertSame(anyServer, new RegexpKeyedMap().get("default", "jboss", filters));
		assertNull(new RegexpKeyedMap().get("unknown", "tomcat", filters));
		// the best tier has no server that matches: the next tier that matches is tried
		assertSame(anyServer, new RegexpKeyedMap().get("default", "jboss",
				Map.of("(d)(e)(f)(a)(u)(l)(t)", Map.of("(t)(o)(m)(c)(a)(t)", tomcat), ".*", Map.of("(j)(b)(o)(s)(s)", anyServer))));
	}
}
