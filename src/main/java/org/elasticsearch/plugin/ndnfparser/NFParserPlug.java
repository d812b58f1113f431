/*
 * Registers an action plugin whose only contribution is the NFParseAction REST handler; the
 * constructor logs a warning-level notice each time the plugin is instantiated.
 */
package org.elasticsearch.plugin.ndnfparser;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.injection.api.Inject;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;

public class NFParserPlug extends Plugin implements ActionPlugin {

	private static final Logger logger = LogManager.getLogger(NFParserPlug.class);

	@Inject
	public  NFParserPlug() {

		logger.warn("[ND-NF ParserPlug] Create the NFParserPlugin plugin and installed it into NFDB.");

	}

	public String name() {
		return "ND-NF ParserPlugin";
	}

	public String description() {
		return "Use ND-NF ParserPlugin to parse ND log";
	}

	@Override
	public List<RestHandler> getRestHandlers(
			Settings settings,
			NamedWriteableRegistry namedWriteableRegistry, 
			RestController restController,
			ClusterSettings clusterSettings,
			IndexScopedSettings indexScopedSettings, 
			SettingsFilter settingsFilter,
			IndexNameExpressionResolver indexNameExpressionResolver,
			Supplier<DiscoveryNodes> nodesInCluster,
			Predicate<NodeFeature> nodeFeatures) {
		// Returns one handler, but NFParseAction's constructor also registers the reload and
		// test-filter handlers directly on restController, so all three endpoints come from this
		// single call.
		return Collections.singletonList(new NFParseAction(settings, restController));
	}


}
