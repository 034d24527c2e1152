/*
 * Starts an embedded, local-only Elasticsearch node when Spring finishes setting its properties,
 * and hands out that node's client as a singleton bean. The setters only take effect if they are
 * called before afterPropertiesSet, which reads every field once to build the node settings. The
 * node is kept so destroy can close it at container shutdown.
 */
package com.torrotro.xltest.elasticsearch;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

@SuppressWarnings("unused")
public class ElasticSearchClientFactoryBean
    implements InitializingBean, DisposableBean, FactoryBean<Client> {

  private static final Logger LOG = LoggerFactory.getLogger(ElasticSearchClientFactoryBean.class);

  /**
   * Defaults used when no setter is called; each one is copied into the node settings in
   * afterPropertiesSet.
   */
  private String clusterName = "elasticsearch_xltest";
  private String nodeName = "XL TestView";
  private int numberOfShards = 1;
  /**
   * Replica count is fixed at zero and has no setter, since a single local node has nowhere to
   * place replicas.
   */
  private final int numberOfReplicas = 0;
  private String host = "127.0.0.1";
  /**
   * A range rather than one port, so HTTP can bind the first free port between 9200 and 9300.
   */
  private String portRange = "9200-9300";
  private String pathData = ".";
  private boolean httpEnabled = false;
  private boolean inMemory = false;

  /**
   * Both stay null until afterPropertiesSet runs, so getObject returns null if it is called
   * earlier.
   */
  private Client client;
  private Node node;

  @Override
  public void destroy() throws Exception {
    // The guard covers a start that failed before the node was assigned, and a node that is
    // already closed.
    if (node != null && !node.isClosed()) {
      LOG.info("Closing ElasticSearch node");
      node.close();
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    LOG.info("Starting up ElasticSearch");

    ImmutableSettings.Builder nodeSettings = NodeBuilder.nodeBuilder().settings();

    nodeSettings.put("network.host", host);
    nodeSettings.put("http.port", portRange);
    nodeSettings.put("cluster.name", clusterName);
    // Turns off disk-usage checks so shards are allocated whatever the free disk space is.
    nodeSettings.put("cluster.routing.allocation.disk.threshold_enabled", false);
    nodeSettings.put("index.number_of_shards", numberOfShards);
    nodeSettings.put("index.number_of_replicas", numberOfReplicas);

    if (inMemory) {
      LOG.warn("Running ElasticSearch in memory DO NOT USE IN PRODUCTION");
      // Index data is kept only in memory, so it is lost when the node closes.
      nodeSettings.put("index.store.type", "memory");
    }

    // A local node together with multicast ping turned off means the node does not discover or
    // join any other node.
    nodeSettings.put("node.local", true);

    nodeSettings.put("discovery.zen.ping.multicast.enabled", false);

    nodeSettings.put("node.name", nodeName);

    nodeSettings.put("path.data", pathData);
    nodeSettings.put("http.enabled", httpEnabled);

    // node() builds and also starts the node, so the client taken from it is usable straight away.
    this.node = NodeBuilder.nodeBuilder()
                    .settings(nodeSettings.build())
                    .node();
    this.client = node.client();

    LOG.info("Started up ElasticSearch");
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public void setNumberOfShards(int numberOfShards) {
    this.numberOfShards = numberOfShards;
  }

  public void setPathData(String pathData) {
    this.pathData = pathData;
  }

  public void setHttpEnabled(boolean httpEnabled) {
    this.httpEnabled = httpEnabled;
  }

  public void setInMemory(boolean inMemory) {
    this.inMemory = inMemory;
  }

  public void setPortRange(String portRange) {
    this.portRange = portRange;
  }

  @Override
  public Client getObject() throws Exception {
    return this.client;
  }

  @Override
  public Class<?> getObjectType() {
    return Client.class;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }
}
