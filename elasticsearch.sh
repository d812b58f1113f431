#!/usr/bin/env bash
# ./elasticsearch.sh start|stop: runs the Elasticsearch that `mvn package` unpacked into target/,
# with the plugin built there installed, on 127.0.0.1:9200.
set -euo pipefail
cd "$(dirname "$0")"
es=$PWD/target/elasticsearch-8.19.8
user=ndnfparser
if [ "$(id -u)" = 0 ]; then
	# Elasticsearch refuses to run as root: run a copy that an unprivileged user owns
	home=/home/$user
	dir=$home/elasticsearch
	as=(runuser -u "$user" --)
else
	dir=$es
	as=()
fi
pid=$dir/elasticsearch.pid
log=$dir/logs/elasticsearch.log

stop() {
	[ -f "$pid" ] || return 0
	p=$(cat "$pid")
	kill "$p" 2>/dev/null || true
	while kill -0 "$p" 2>/dev/null; do sleep 1; done
	rm -f "$pid"
}

case "${1:-}" in
start)
	stop
	java=$(readlink -f "$(command -v java)")
	export ES_JAVA_HOME=${java%/bin/java}
	zip=$(ls target/nd-nfparser-*.zip)
	"$es/bin/elasticsearch-plugin" remove --purge nd-nfparser >/dev/null 2>&1 || true
	"$es/bin/elasticsearch-plugin" install --batch "file://$PWD/$zip"
	if [ ${#as[@]} -gt 0 ]; then
		id "$user" >/dev/null 2>&1 || useradd -m "$user"
		rm -rf "$dir/plugins" "$dir/lib" "$dir/modules"
		mkdir -p "$dir"
		cp -r "$es/." "$dir"
		chown -R "$user:" "$home"
	fi
	"${as[@]}" env ES_JAVA_HOME="$ES_JAVA_HOME" ES_JAVA_OPTS="-Xms512m -Xmx512m" "$dir/bin/elasticsearch" -d -p "$pid" \
		-E network.host=127.0.0.1 -E http.port=9200 -E discovery.type=single-node \
		-E xpack.security.enabled=false -E cluster.routing.allocation.disk.threshold_enabled=false >/dev/null
	for _ in $(seq 120); do
		if curl -sf 'http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow&timeout=5s' >/dev/null; then
			echo "Elasticsearch started on 127.0.0.1:9200 (log: $log)"
			exit 0
		fi
		sleep 1
	done
	tail -50 "$log"
	echo "Elasticsearch did not start" >&2
	exit 1
	;;
stop)
	stop
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
