/*
 * Picks the compiled filter program for a tier and server pair from the tier-pattern to
 * server-pattern map built by NFParseAction. Tier patterns that match the tier are ranked by
 * capturing group count, highest first. Under the first tier with any matching server pattern, the
 * server pattern with the most groups wins. Hits are kept in a per-instance cache, so repeated
 * lookups skip the regex work; misses are not cached.
 */
package org.elasticsearch.plugin.ndnfparser;

import com.ndnfparser.dsl.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegexpKeyedMap {
    final Logger logger = LogManager.getLogger(RegexpKeyedMap.class);
    /**
     * Keys are tier length, a colon, tier, then server: web and app1 give 3:webapp1, and the
     * length prefix keeps ab with c apart from a with bc.
     */
    Map<String, Language> cache = new HashMap<>();

    public Language get(String tier, String server, Map<String, Map<String, Language>> map) {
        Language language = cache.get(tier.length() + ":" + tier + server);

        logger.info("config from cache memory:" + language);
        if (language != null) {
            return language;
        }

        Iterator<Map.Entry<String, Map<String, Language>>> regexps = map.entrySet().iterator();
        ArrayList<String> tiercount = new ArrayList<String>();
        ArrayList<String> servercount = new ArrayList<String>();

        // collect the tier patterns that match, prefixed with their group count
        while (regexps.hasNext()) {
            Map.Entry<String, Map<String, Language>> tiermap = regexps.next();

            Pattern pattern = Pattern.compile(tiermap.getKey());

            Matcher matcher = pattern.matcher(tier);

            // find searches anywhere in the tier and adds one entry per match, so a pattern can
            // appear more than once, repeating the same candidate.
            while (matcher.find()) {
                // Zero-padding the group count to five digits lets the reverse string sort order
                // candidates by count: 00003@(w)(e)(b).* comes before 00000@.*, and equal counts
                // fall back to reverse order of the pattern text.
                String addtier = String.format("%05d", matcher.groupCount()) + "@" + tiermap.getKey();

                tiercount.add(addtier);
            }
        }

        Collections.sort(tiercount, Collections.reverseOrder());

        if (tiercount.size() == 0) {
            return null;

        }

        for (String newtier : tiercount) {
            // A limit of 2 keeps any @ inside the pattern text.
            String[] arrtiermap = newtier.split("@", 2);

            String gettier = arrtiermap[1];

            logger.info("selected tier:" + gettier);

            Map<String, Language> serverEntry = map.get(gettier);

            Iterator<Map.Entry<String, Language>> regx = serverEntry.entrySet().iterator();


            while (regx.hasNext()) {
                Map.Entry<String, Language> servermap = regx.next();

                Pattern pattern = Pattern.compile(servermap.getKey());

                Matcher matcher = pattern.matcher(server);

                while (matcher.find()) {
                    String addserver = String.format("%05d", matcher.groupCount()) + "@" + servermap.getKey();
                    servercount.add(addserver);

                }
            }
			int i=0;
            Collections.sort(servercount, Collections.reverseOrder());

            // A tier with no matching server pattern falls through to the next-ranked tier.
            if(servercount.size() == 0) {
                continue;
            }

            for (String newserver : servercount) {
                String[] arrservermap = newserver.split("@", 2);
                String getserver = arrservermap[1];

                Language lan = serverEntry.get(getserver);

                logger.info("selected server" + getserver);
                logger.debug("selected config:" + lan);

                cache.put(tier.length() + ":" + tier + server, serverEntry.get(getserver));

				// i is 0 on the first pass, so the highest-ranked server pattern is cached and
				// returned.
				if(i==0) {
					return lan;
				}
				i++;
            }
            break;
        }

        // Reached when no ranked tier has a matching server pattern; null is returned and nothing
        // is cached.
        return null;
    }

    public Map<String, Language> getCacheHashmap() {
        return this.cache;
    }

}
