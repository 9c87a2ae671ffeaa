#!/bin/bash
# Starts the two local single-node Cassandra 3.11.19 clusters in the background and waits until
# both answer CQL: "Test Cluster" on 127.0.0.1 (JMX 7199) and "Second Cluster" on 127.0.0.2
# (JMX 7299). A cluster that already runs is left alone. Data and logs go to cassandra/run/.
set -e
cd "$(dirname "$0")"
HERE="$(pwd)"
mkdir -p run
if [ ! -s run/classpath.txt ]; then
    mvn -B -q dependency:build-classpath -Dmdep.outputFile=run/classpath.txt
fi
CP="$(cat run/classpath.txt)"
# Without jamm's agent the server sizes prepared statements through Unsafe, which JDK 17 refuses
# for lambdas, and every PREPARE fails.
JAMM="$(tr ':' '\n' < run/classpath.txt | grep '/jamm-[^/]*\.jar$')"

OPENS="java.lang java.lang.reflect java.lang.invoke java.io java.nio java.net java.util java.util.concurrent java.util.concurrent.atomic sun.nio.ch sun.nio.fs jdk.internal.ref jdk.internal.misc"
EXPORTS="java.base/jdk.internal.ref java.base/jdk.internal.misc java.rmi/sun.rmi.registry java.rmi/sun.rmi.server java.rmi/sun.rmi.transport.tcp java.management.rmi/com.sun.jmx.remote.internal.rmi java.sql/java.sql"
JDK_FLAGS=""
for p in $OPENS; do JDK_FLAGS="$JDK_FLAGS --add-opens java.base/$p=ALL-UNNAMED"; done
for p in $EXPORTS; do JDK_FLAGS="$JDK_FLAGS --add-exports $p=ALL-UNNAMED"; done

answers() {
    (exec 3<>"/dev/tcp/$1/9042") 2>/dev/null
}

start() {
    local name="$1" address="$2" jmx="$3" dir="$HERE/run/$4"
    if answers "$address"; then
        echo "$name already runs at $address"
        return
    fi
    mkdir -p "$dir"
    sed -e "s|CLUSTER_NAME|$name|" -e "s|ADDRESS|$address|g" -e "s|DATA_DIR|$dir|g" cassandra.yaml > "$dir/cassandra.yaml"
    nohup java -Xmx1g $JDK_FLAGS -javaagent:"$JAMM" -cp "$CP" \
        -Dcassandra.config="file://$dir/cassandra.yaml" -Dcassandra-foreground=yes -Dcassandra.storagedir="$dir" \
        -Dcassandra.jmx.remote.port="$jmx" -Dcom.sun.management.jmxremote.authenticate=false \
        -Dcom.sun.management.jmxremote.ssl=false -Djava.rmi.server.hostname=127.0.0.1 \
        org.apache.cassandra.service.CassandraDaemon > "$dir/output.log" 2>&1 &
    echo $! > "$dir/pid"
    echo "$name starting at $address (pid $!)"
}

start "Test Cluster" 127.0.0.1 7199 cluster1
start "Second Cluster" 127.0.0.2 7299 cluster2

for address in 127.0.0.1 127.0.0.2; do
    for i in $(seq 1 120); do
        answers "$address" && break
        sleep 1
    done
    if ! answers "$address"; then
        echo "Cassandra at $address did not answer CQL; see cassandra/run/*/output.log" >&2
        exit 1
    fi
    echo "Cassandra answers CQL at $address"
done
