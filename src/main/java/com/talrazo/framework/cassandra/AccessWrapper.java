/*
 * Wraps the Cassandra Java driver to keep a registry of clusters, one session per keyspace per
 * cluster, and a retrying query path. initiateCassandraSchema reads a properties file into
 * CassandraConstants and the static hooks, then opens a temporary cluster for each seed list to
 * register it in clustersDet and create schema. initialiseCassandraCluster then builds an
 * AccessWrapper per keyspace, and its constructor connects every registered cluster that lacks
 * that session, so clusters must be registered first, as the ClusterInitialisationParams overload
 * does. execute(CQuery) runs the pre hook, queries the thread's cluster, repeats the query on
 * clusters chosen by the multi-write processor, and runs the post hook. Failed driver calls are
 * retried recursively on one shared per-instance counter, and every completed call feeds a static
 * running-average latency.
 */
package com.talrazo.framework.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.QueryLogger;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.DriverInternalError;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.OperationTimedOutException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.UnavailableException;
import com.datastax.driver.core.exceptions.WriteTimeoutException;
import com.datastax.driver.core.policies.ConstantReconnectionPolicy;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.ExponentialReconnectionPolicy;
import com.datastax.driver.core.policies.ReconnectionPolicy;
import com.datastax.driver.core.policies.WhiteListPolicy;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.Consistency;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.cassandra.util.Utility;
import com.talrazo.framework.input.ClusterInitialisationParams;
import com.talrazo.recovery.module.InitiateRecoveryModule;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

 /**
  * Almost all state is static and shared by every instance; an instance carries only its keyspace,
  * its retry flags and its retry counter. Two threads using one instance at the same time share
  * retryCount, so their retries count against each other.
  */
 public class AccessWrapper {

	/**
	 * Metrics handler class name used until a configured handler class has been instantiated
	 * successfully.
	 */
	static final String DUMMY_MI_CLASSNAME="com.talrazo.framework.cassandra.DummyCassandraMetricsHandler";
	/**
	 * Replaced in initiateCassandraSchema only after the configured class instantiates as a
	 * CassandraMetricsHandler; on any failure it keeps the dummy name.
	 */
	private static String customCassMetricClassName=DUMMY_MI_CLASSNAME;
	/**
	 * Returns a class name rather than an instance, so each caller creates its own handler from
	 * it.
	 */
	protected static String getCustomMetricClassName()
	{
		return customCassMetricClassName;		
	}
	
	/**
	 * Registry of clusters keyed by the cluster name that the driver's metadata reports, not by
	 * seed list, plus the name of the default cluster.
	 */
	public static class ClustersList
	{
		/**
		 * Per-cluster record. allHosts comes from the metadata of the temporary cluster that
		 * initiateCassandraSchema closes right after, and nothing here refreshes it from the
		 * connected cluster. clusterObj stays null until connect builds it.
		 */
		public static class ClusterInfo
		{
			String clusterName, seeds;
			Set<Host> allHosts;
			Cluster clusterObj;
			/**
			 * Created with the record, so getSessions never returns null even before any keyspace
			 * has connected.
			 */
			Sessions cassandraSessions=new Sessions();
			/**
			 * Leaves clusterObj null; connect detects that and builds the driver cluster on the
			 * first keyspace connection.
			 */
			ClusterInfo(String clusterName, String seeds, Set<Host> allHosts)
			{
				this.clusterName=clusterName;
				this.seeds=seeds;
				this.allHosts=allHosts;
			}
			public String getClusterName() {
				return clusterName;
			}
			public String getSeeds() {
				return seeds;
			}
			public Set<Host> getAllHosts() {
				return allHosts;
			}
			public Sessions getSessions() {
				return cassandraSessions;
			}
			public Cluster getClusterObject()
			{
				return clusterObj;
			}
			/**
			 * connect calls this once, when it builds the cluster, so later keyspaces reuse the
			 * same cluster object.
			 */
			public void setClusterObject(Cluster clusterObj)
			{
				this.clusterObj=clusterObj;
			}
			@Override
			public String toString()
			{
				StringBuilder sb = new StringBuilder("");
				sb.append("\nClusterInfo: clusterName="+clusterName+" , seeds="+seeds+" , allHosts="+allHosts);
				sb.append("\nSessions Info:");
				int i=0;
				for(String sessName : cassandraSessions.getCassandraSessions().keySet()) {
					i++;
					sb.append(i+"."+sessName +" : "+cassandraSessions.getCassandraSessions().get(sessName).hashCode()+"("+cassandraSessions.getCassandraSessions().get(sessName).isClosed()+") , ");
				}
				return sb.toString();
			}
		}
		/**
		 * Public and mutable. Adding a name that is already present replaces its ClusterInfo,
		 * which drops that entry's sessions and cluster object.
		 */
		public Map<String, ClusterInfo> clusterList=new HashMap<String, ClusterInfo>();
		String defaultClusterName;
		
		public String getDefaultClusterName()
		{
			return defaultClusterName;
		}
		
		/**
		 * A later call with defaultCluster true moves the default. initiateCassandraSchema passes
		 * true only for the first seed list.
		 */
		public void addToClusterList(String clusterName, String seeds, Set<Host> allHosts, boolean defaultCluster)
		{
			clusterList.put(clusterName, new ClusterInfo(clusterName,seeds,allHosts));
			if(defaultCluster)
				defaultClusterName=clusterName;
		}
		
		public Map<String, ClusterInfo> getClustersInfoList()
		{
			return clusterList;
		}
		
		/**
		 * A null name falls back to the default cluster; a name that is not registered returns
		 * null rather than the default.
		 */
		public ClusterInfo getClusterInfo(String clusterName)
		{
			if(clusterName==null)
			{
				clusterName=defaultClusterName;
			}
			return clusterList.get(clusterName);
		}

		public ClusterInfo getClusterInfo()//Returns the thread's cluster, or the default cluster if none is set.
		{
			// The thread-local is inheritable, so threads created after it is set see the same
			// name. A set name that is not registered returns null and does not fall back to the
			// default.
			if(CASS_CLUSTER_NAME_THREAD_LOCAL.get()!=null)
			{
				return clusterList.get(CASS_CLUSTER_NAME_THREAD_LOCAL.get());  
			}
			else
			{
				LoggerUtil.cassandraLogger.log(Level.FINE, "Using default cluster: " +defaultClusterName);
				return clusterList.get(defaultClusterName);
			}
			
		}
		
		/**
		 * Reads the static clustersDet rather than this instance's map; the two are the same
		 * object when it is called on clustersDet.
		 */
		public void getAllClustersInfo()
		{	
			for(String clusterName : clustersDet.clusterList.keySet()) {
				LoggerUtil.cassandraLogger.log(Level.INFO, "\n<br/>"+clustersDet.clusterList.get(clusterName));
			}
		}
	}
	 
	/**
	 * initiateCassandraSchema sets this on its calling thread to each cluster it processes,
	 * leaving the last one, so later queries on that thread, and on threads it starts afterwards,
	 * go to that cluster instead of the default.
	 */
	public static final ThreadLocal<String> CASS_CLUSTER_NAME_THREAD_LOCAL = new InheritableThreadLocal<String>();
	/**
	 * Filled from cassandra.commonspace.cluster; blank or absent means the default cluster is
	 * used.
	 */
	public static String commonSpaceClusterName;

	/**
	 * The three hooks are created by reflection from properties; a null hook is simply skipped by
	 * execute(CQuery).
	 */
	public static PreQueryExecution preQueryExecution;
	public static PostQueryExecution postQueryExecution;
	public static MultiWriteProcessor multiWriteProcessor;

	/**
	 * A value that is only whitespace counts as unset and also yields the default cluster name.
	 */
	public static String getCommonSpaceClusterName()
	{

		if(commonSpaceClusterName!=null && commonSpaceClusterName.trim().length()>0)
		{
			return commonSpaceClusterName;
		}
		else
			return clustersDet.getDefaultClusterName();
		
	}

	public static String getDefaultClusterName()
	{
		return clustersDet.getDefaultClusterName();
	}
	


	/**
	 * Single static registry shared by every instance and every static method in this class.
	 */
	public static ClustersList clustersDet=new ClustersList();
	/**
	 * Stays null when the constructor receives null, in which case later session lookups use a
	 * null key.
	 */
	private String keyspace;

	/**
	 * Counts attempts across the recursive retries of one execute call; each frame's finally
	 * resets it after its nested call has finished, so the count accumulates on the way down.
	 */
	private int retryCount =0;

	/**
	 * Monitor handed to Utility.waitLock for the pause between retry efforts.
	 */
	static Object waitForLock = new Object();

	/**
	 * Running mean latency and its sample count, both static; trackLatency updates them under the
	 * class lock, while getLatencyMillis reads latencyMillis without that lock.
	 */
	private static long latencyMillis = 0;
	private static long requests = 0;

	/**
	 * When true, cAllowed fails, so execute returns null and connect does nothing. The initialise
	 * methods set it when a keyspace session is still missing, and nothing in this class resets
	 * it.
	 */
	public static boolean stopCassOpForInstance = false;
	/**
	 * Shared by every cluster and thread; see the connect failure handler for how it bounds
	 * reconnection.
	 */
	private static int clusterRetry=0;
	/**
	 * Set by the initialise methods just before each constructor call, because connect reads it; a
	 * non-empty value selects the white-list connection path.
	 */
	private static String localDC = null;
	/**
	 * Disables only the first retry branch of each handler; the wait-based retryEfforts branch
	 * still applies.
	 */
	private boolean doNotRetry = false;
	private boolean doNotUseSwitchConsistencyForLocal = false;
	/**
	 * Overall ceiling for the waiting retries, compared with the same retryCount; zero disables
	 * them.
	 */
	int retryEfforts = 0;
	void setRetryEfforts(int retryEfforts) {
		this.retryEfforts = retryEfforts;
	}

	void setDoNotUseSwitchConsistencyForLocal(Boolean doNotUseSwitchConsistency) {
		doNotUseSwitchConsistencyForLocal = doNotUseSwitchConsistency;
	}
	
	void setDoNotRetry(Boolean doNotRetry){
		this.doNotRetry = doNotRetry;
	}

	/**
	 * Closes the keyspaces named by CassandraSchemaHolder on every cluster; the cluster objects
	 * stay open.
	 */
	public static void closeAllSessions() {
		List<String> keySpaceSet = CassandraSchemaHolder.getKeyspaces();
		for (String ks : keySpaceSet) {
			closeSession(ks);
		}
	}

	/**
	 * Returns true when at least one cluster closed the session. A cluster without that session
	 * throws inside the try, and that is logged as SEVERE rather than skipped.
	 */
	public static Boolean closeSession(String keyspace)
	{
		Boolean sessionClosed=false;
		for(String clusterName : clustersDet.clusterList.keySet()) {
			Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
			try
			{
				// Closing comes before removal, so if close throws, the map entry is kept.
				cassSessions.get(keyspace).close();
				cassSessions.getCassandraSessions().remove(keyspace);
				sessionClosed=true;
			}
			catch(Exception e)
			{	
				LoggerUtil.cassandraLogger.log(Level.SEVERE, clusterName+"("+keyspace+") : "+LoggerUtil.getStackTrace(e));
			}
		}	
		
		return sessionClosed;
	}
	/**
	 * Only logs each cluster's Sessions object at INFO; it returns nothing.
	 */
	public static void getCassandraSessions()
	{
		for(String clusterName : clustersDet.clusterList.keySet()) {
			Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
			LoggerUtil.cassandraLogger.log(Level.INFO, clusterName+"  sessions:"+cassSessions);
		}
	}
	/**
	 * Both the global enable flag and the per-instance stop flag must allow access; connect and
	 * execute check this first.
	 */
	private Boolean cAllowed(){
		return (CassandraConstants.isCassandraEnabled && !stopCassOpForInstance);
	}
	/**
	 * Connects only clusters that have no session for this keyspace yet, in map order. The first
	 * failure is logged and rethrown, so clusters later in the map stay unconnected. When cAllowed
	 * is false, connect returns quietly and no session is created.
	 */
	public AccessWrapper(String keyspaceName) throws Exception {	
		if(keyspaceName == null) {
			return;
		}
		keyspace = keyspaceName;
		for(String clusterName : clustersDet.clusterList.keySet()) {
			Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
			if(cassSessions.get(keyspaceName)==null)
			{
				try {
					// Seeds are split on commas without trimming, and the pieces become contact
					// points.
					connect(clustersDet.getClusterInfo(clusterName).getSeeds().split(","),clustersDet.getClusterInfo(clusterName));
					LoggerUtil.cassandraLogger.log(Level.INFO, clusterName+" : CAccessWrapper keyspaceName: "+keyspaceName);
				}
				catch(Exception e) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, clusterName+" :"+LoggerUtil.getStackTrace(e));	
					throw e;
				}
			}
		}
	}
	
	/**
	 * Maps each cluster name to its seed strings; Arrays.asList gives fixed-size lists.
	 */
	public static HashMap<String,List<String>> getCassandraAllSeedNodesList()
	{
		HashMap<String,List<String>> seedNodeInfo=new HashMap<String,List<String>>();
		for(Map.Entry<String, ClustersList.ClusterInfo> entry : clustersDet.clusterList.entrySet()) {
			seedNodeInfo.put(entry.getValue().getClusterName(),Arrays.asList(entry.getValue().getSeeds().split(",")));
		}
		return seedNodeInfo;
	}
	
	/**
	 * Called from the retry handlers in execute; any exception, including one from a null session,
	 * is logged and swallowed so the retry decision still runs.
	 */
	public void getSessionInfo(Session session)
	{
		try
		{
			LoggerUtil.cassandraLogger.log(Level.INFO, "getSessionInfo for "+keyspace);
			Session.State state = session.getState();
			for(Host host:state.getConnectedHosts())
			{
				clustersDet.getClusterInfo().getClusterObject().getConfiguration().getPolicies().getLoadBalancingPolicy().distance(host);
				state.getOpenConnections(host);
				state.getInFlightQueries(host);
			}
		}
		catch(Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
		}
	}
	
	/**
	 * Order matters: the pre hook, then the thread's cluster, then the extra clusters, then the
	 * post hook. A failure on the primary cluster throws before the multi-write step and the post
	 * hook run.
	 */
	public ResultSet execute(CQuery query) throws Exception {
		if(preQueryExecution != null)
		{
			preQueryExecution.process(query);
		}
		// getClusterInfo() picks the cluster named in the thread-local, or the default when none
		// is set.
		ResultSet resultSet = execute(query.getQueryStatement(), clustersDet.getClusterInfo());
		executeForMultipleWrite(query,clustersDet.getClusterInfo().getClusterName());
		if(postQueryExecution != null)
		{
			postQueryExecution.process(query);
		}
		return resultSet;
	}

	/**
	 * Sends the same statement to every cluster the processor names except the one already
	 * written. Any exception stops the remaining clusters, and it is logged here, never rethrown,
	 * so the primary result still returns.
	 */
	private void executeForMultipleWrite(CQuery query,String skipClusterName) throws Exception
	{
		try
		{
			if(multiWriteProcessor != null)
			{
				Set<String> clusterNames = multiWriteProcessor.getClusterNames(query);
				if(clusterNames!=null){
					for (String clusterName : clusterNames) {
						if (clusterName!=null && !skipClusterName.equals(clusterName)) {
							// Uses this wrapper's keyspace and retry state against the other
							// cluster's session.
							execute(query.getQueryStatement(), clustersDet.getClusterInfo(clusterName));
						} else {
							LoggerUtil.cassandraLogger.log(Level.FINE, "agk-test NATIVE-CLUSTER/NULL-DEFAULT");
						}
						
					}
				}
			}
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in executing multiple writes : ",e);
		}
		
	}
	/* Cassandra API wrapper to implement consistency, retry and latency tracking */
	ResultSet execute(Statement query, ClustersList.ClusterInfo clusterInfo) throws Exception {
		// Stays null when cAllowed is false, so callers can receive a null ResultSet without any
		// exception.
		ResultSet resultSet = null;

		if(cAllowed()) {
			// Holds the start time here and is reused for the elapsed time in the finally block.
			long cassandraLatency = System.currentTimeMillis();
			try
			{
				// Without a session for this keyspace, the call below throws NullPointerException,
				// which the NPE handler logs and rethrows without retrying.
				Session session = clusterInfo.cassandraSessions.get(keyspace);
				LoggerUtil.cassandraLogger.log(Level.FINER, "AW Using : "+clusterInfo.getClusterName());
				resultSet = session.execute(query);
				
			}
			catch(NoHostAvailableException nohost) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query, "ERROR RETRY --> "+retryCount), nohost);
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "NoHostAvailableException -- List of errors: "+nohost.getErrors());
				// Pooling and socket settings are logged at FINER to help diagnose why no host
				// answered.
				PoolingOptions po = clusterInfo.getClusterObject().getConfiguration().getPoolingOptions();
				LoggerUtil.cassandraLogger.log(Level.FINER,"PoolingOptions: heartbeat="+po.getHeartbeatIntervalSeconds()+" ,IdleTimeoutSeconds="+po.getIdleTimeoutSeconds());

				SocketOptions so = clusterInfo.getClusterObject().getConfiguration().getSocketOptions();
				LoggerUtil.cassandraLogger.log(Level.FINER,"SocketOptions: ConnectTimeoutMillis="+so.getConnectTimeoutMillis()
						+" ,ReadTimeoutMillis="+so.getReadTimeoutMillis()+" ,ReceiveBufferSize="+so.getReceiveBufferSize()+" SendBufferSize,="+so.getSendBufferSize());

				getSessionInfo(clusterInfo.getSessions().get(keyspace));
				// With a limit of 2 and retryEfforts 0, attempts run at counts 0, 1 and 2, and the
				// third failure is thrown: three tries in total. With retryEfforts 5, counts 3 to
				// 5 follow, each after a wait, giving six tries.
				if(retryCount < CassandraConstants.sameSessionRetries &&!doNotRetry){
					retryCount++;
					// When the driver has no other host to try, an UnavailableException reaches
					// here inside NoHostAvailableException; its consistency is toggled as below.
					if(!doNotUseSwitchConsistencyForLocal && nohost.getErrors().values().stream().anyMatch(error -> error instanceof UnavailableException)){
						switchLocalConsistency(query);
					}
					// The recursive call shares retryCount. An exception it throws leaves this
					// catch block directly and is not caught by the sibling handlers.
					resultSet = execute(query,clusterInfo);
				}
				else if(retryEfforts > 0 && retryCount < retryEfforts){
					// Reached once the first limit is used up or doNotRetry is set; each of these
					// retries pauses first.
					Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
					retryCount++;
					resultSet = execute(query,clusterInfo);				
				}
				else {
					throw nohost;
				}
			}
			catch(UnavailableException ua)
			{
				// Session state is logged before the retry decision, as in the other handlers.
				getSessionInfo(clusterInfo.getSessions().get(keyspace));
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query, "ERROR RETRY --> "+retryCount), ua);
				// Uses the same limit as the no-host case. The statement's consistency is toggled
				// before the retry unless doNotUseSwitchConsistencyForLocal is set.
				if(retryCount < CassandraConstants.sameSessionRetries && !doNotRetry){
					retryCount++;
					if(!doNotUseSwitchConsistencyForLocal){
						switchLocalConsistency(query);
					}
					resultSet = execute(query,clusterInfo);
				}
				else if(retryEfforts > 0 && retryCount < retryEfforts){
					Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
					retryCount++;
					resultSet = execute(query,clusterInfo);				
				}
				else {
					throw ua;
				}
			}
			catch(DriverInternalError driver)
			{
				// Driver internal errors share the same-session limit with the no-host and
				// unavailable cases.
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query, "DRIVER ERROR OCCURED retry -> "+retryCount),driver);
				if(retryCount < CassandraConstants.sameSessionRetries && !doNotRetry){
					retryCount++;
					if(!doNotUseSwitchConsistencyForLocal){
						switchLocalConsistency(query);
					}
					resultSet = execute(query,clusterInfo);
				}
				else if(retryEfforts > 0 && retryCount < retryEfforts){
					Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
					retryCount++;
					resultSet = execute(query,clusterInfo);				
				}
				else {
					throw driver;
				}
			}
			catch(ReadTimeoutException e) {
				getSessionInfo(clusterInfo.getSessions().get(keyspace));
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query,"host -> "+e.getHost(),"READ ERROR RETRY -> "+retryCount),e);
				// Read timeouts have their own limit, defaultMaxReadRetries, which
				// cassandra.read.retries can override.
				if(retryCount < CassandraConstants.defaultMaxReadRetries && !doNotRetry){
					retryCount++;
					if(!doNotUseSwitchConsistencyForLocal){
						switchLocalConsistency(query);
					}
					resultSet = execute(query,clusterInfo);
				}
				else if(retryEfforts > 0 && retryCount < retryEfforts){
					Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
					retryCount++;
					resultSet = execute(query,clusterInfo);				
				}
				else {
					throw e;
				}
			}
			catch(WriteTimeoutException e) {
				getSessionInfo(clusterInfo.getSessions().get(keyspace));
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query, "host->"+e.getHost()+" WRITE ERROR RETRY -> "+retryCount),e);
				// Write timeouts use defaultMaxWriteRetries, which cassandra.write.retries can
				// override.
				if(retryCount < CassandraConstants.defaultMaxWriteRetries && !doNotRetry){
					retryCount++;
					if(!doNotUseSwitchConsistencyForLocal){
						switchLocalConsistency(query);
					}
					resultSet = execute(query,clusterInfo);
				}
				else if(retryEfforts > 0 && retryCount < retryEfforts){
					Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
					retryCount++;
					resultSet = execute(query,clusterInfo);				
				}
				else {
					throw e;
				}
			}
			catch(OperationTimedOutException operationTOEx) {
				// The logged query size is the length of the statement's string form.
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query, "host->"+operationTOEx.getHost(),"Query size "+query.toString().length(), "OPERATION ERROR RETRY -> "+retryCount),operationTOEx);
				// The limit can be overridden by cassandra.operationtimeout.retries, but only the
				// file-path initialiser reads that key.
				if(retryCount < CassandraConstants.defaultMaxOperationTimeOutRetries && !doNotRetry){
					retryCount++;
					if(!doNotUseSwitchConsistencyForLocal){
						switchLocalConsistency(query);
					}
					resultSet = execute(query,clusterInfo);
				}
				else if(retryEfforts > 0 && retryCount < retryEfforts){
					Utility.waitLock(waitForLock, CassandraConstants.defaultWaitTimeOnRetryEfforts);
					retryCount++;
					resultSet = execute(query,clusterInfo);				
				}
				else {
					throw operationTOEx;
				}
			}
			catch(InvalidQueryException queryInvalid) {
				// Invalid queries are logged and rethrown at once, with no retry.
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query, "host->"+queryInvalid.getHost()),queryInvalid);
				throw queryInvalid;
			}
			catch(NullPointerException np)
			{
				// Rethrown with no retry.
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query),np);
				throw np;
			}
			catch(Exception e)
			{
				// Any other failure is logged and rethrown unchanged.
				LoggerUtil.cassandraLogger.log(Level.SEVERE, logPrintBuilder(clusterInfo,query, "FAILED QUERY IN WRAPPER"),e);
				throw e;
			}
			finally
			{			
				// The elapsed time includes any nested retries and waits. Resetting retryCount
				// lets the next call on this instance start from zero.
				cassandraLatency = System.currentTimeMillis() - cassandraLatency;
				retryCount =0;
			}
			
			// Runs only when no exception escapes, and once per recursion frame, so a query that
			// succeeds on its second try adds two samples: the inner attempt alone and the outer
			// total that also covers the failed try.
			trackLatency( cassandraLatency);
		}
		
		else
		{
			// The query is skipped and null is returned, with only a log line as the signal.
			LoggerUtil.cassandraLogger.log(Level.SEVERE, Utility.threadPrint()+"CALLOWED===>CASSANDRA ACCESS IS NOT ALLOWED. ERROR COUNT EXCEEDED");
		}
		
		return resultSet;
	
	}
	
	/**
	 * Builds "--cluster--, Query -> text" followed by ", arg" for each extra argument. Any
	 * exception while building, for example from a null ClusterInfo, yields a fixed message so a
	 * log call cannot throw.
	 */
	private String logPrintBuilder(ClustersList.ClusterInfo clusInfo,Statement query, String ... args){
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("--"+clusInfo.getClusterName()+"--, Query -> "+Utility.truncateQuery(query));
			for (String arg : args) {
				sb.append(", "+arg);
			}
		} catch(Exception e) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in building Print statement", e);
			return "EXCEPTION GENERATING CASSANDRA LOG STATEMENT";
		}
		return sb.toString();
	}
	
	/**
	 * Compares level names as strings and swaps LOCAL_QUORUM with LOCAL_ONE; other levels are left
	 * unchanged. The statement itself is changed, so successive retries alternate and the caller's
	 * statement keeps the last level.
	 */
	private void switchLocalConsistency(Statement query){
		if(query.getConsistencyLevel().toString().equals(Consistency.LOCAL_QUORUM.toString())){
			query.setConsistencyLevel(ConsistencyLevel.LOCAL_ONE);
		}
		else if(query.getConsistencyLevel().toString().equals(Consistency.LOCAL_ONE.toString())){
			query.setConsistencyLevel(ConsistencyLevel.LOCAL_QUORUM);
		}
	}
	public static long getLatencyMillis() {
		return latencyMillis;
	}

	/**
	 * Folds a sample into the mean: with a mean of 10 over 4 requests and a new 20, (40 + 20) / 5
	 * gives 12, with integer division truncating. On the 1001st sample the state resets and 0 is
	 * returned.
	 */
	public static synchronized long trackLatency(long latMillis) {
		latencyMillis = ((latencyMillis*requests)+(latMillis));
		requests+=1;
		if (requests > 0) {
			latencyMillis= latencyMillis/requests;
		}
		if (requests > 1000) {
			LoggerUtil.cassandraLogger.log(Level.INFO, "Reseting latency. Last known Latency in ms  : "+ latencyMillis);
			requests=0;
			latencyMillis=0;
		}
		return latencyMillis;
	}

	/**
	 * Opens a temporary cluster from the given contact points, collects the trimmed addresses of
	 * hosts whose trimmed data-centre name equals dcName, and closes the cluster in every case. A
	 * connection failure is logged at INFO and yields an empty set, which connect treats as "use
	 * the seeds".
	 */
	public static Set<String> getAllNodesInLocalDC(String[] ipArr, String dcName) {
		Set<String> ipsList = new HashSet<String>();
		Cluster curCluster = null;
		try
		{
			Cluster.Builder builder = Cluster.builder().withoutJMXReporting().addContactPoints(ipArr);
			
			if(CassandraConstants.isCassandraAuthRequired)
			{
				builder.withCredentials(CassandraConstants.cassAuthUserName, CassandraConstants.cassAuthPassword);
			}
			
			curCluster = builder.build();
			Set<Host> liveNodes =  curCluster.getMetadata().getAllHosts();
			for (Host node : liveNodes) {
				String dc = node.getDatacenter();
				// A null dcName matches nothing, so the result is empty.
				if (dcName != null && dcName.trim().equals(dc.trim())) {
					ipsList.add(node.getAddress().getHostAddress().trim());
				}
			}
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.INFO, "getAllNodesInLocalDC-Unable to connect to cluster using IpList:"+Arrays.asList(ipArr)+" , excep="+e);
		}
		finally
		{
			try
			{
				if (curCluster != null) {
					curCluster.close();
				}
			}
			catch(Exception e1)
			{
				LoggerUtil.cassandraLogger.severe("Exception occured during closing cass cluster "+LoggerUtil.getStackTrace(e1));
			}
		}
		return ipsList;
	}

	/* Connects to cassandra */
	private void connect(String[] node, ClustersList.ClusterInfo curClusterInfo) throws Exception{		
		// Builds the driver cluster only the first time for this ClusterInfo, then opens a new
		// session for this keyspace. Everything is skipped when cAllowed is false.
		if (cAllowed()) {
			Cluster curCluster = curClusterInfo.getClusterObject();
			
			if(curCluster==null)
			{
				ProtocolVersion protocolVersion=null;
				ReconnectionPolicy reconnectPolicy=null;

				// Names of one character or less are ignored. A name other than v1 to v5 leaves
				// the version null, so the driver negotiates it.
				if(CassandraConstants.protocolVersionName!=null && CassandraConstants.protocolVersionName.trim().length()>1)
				{
					if("v1".equalsIgnoreCase(CassandraConstants.protocolVersionName))
					{
						protocolVersion=ProtocolVersion.V1;
					}
					else if("v2".equalsIgnoreCase(CassandraConstants.protocolVersionName))
					{
						protocolVersion=ProtocolVersion.V2;
					}
					else if("v3".equalsIgnoreCase(CassandraConstants.protocolVersionName))
					{
						protocolVersion=ProtocolVersion.V3;
					}
					else if("v4".equalsIgnoreCase(CassandraConstants.protocolVersionName))
					{
						protocolVersion=ProtocolVersion.V4;
					}
					else if("v5".equalsIgnoreCase(CassandraConstants.protocolVersionName))
					{
						protocolVersion=ProtocolVersion.V5;
					}
				}
				
				// The expected format is the policy name followed by comma-separated delays in
				// milliseconds, for example "ExponentialReconnectionPolicy,1000,60000" giving base
				// 1000 and max 60000. Missing or non-numeric parts throw out of connect.
				if(CassandraConstants.reconnectPolicyName!=null && CassandraConstants.reconnectPolicyName.trim().length()>1)
				{
					if(CassandraConstants.reconnectPolicyName.contains("ExponentialReconnectionPolicy"))
					{
						long baseDelayMs=Long.parseLong(CassandraConstants.reconnectPolicyName.split(",")[1].trim());
						long maxDelayMs=Long.parseLong(CassandraConstants.reconnectPolicyName.split(",")[2].trim());
						reconnectPolicy=new ExponentialReconnectionPolicy(baseDelayMs, maxDelayMs);
					}
					else if(CassandraConstants.reconnectPolicyName.contains("ConstantReconnectionPolicy"))
					{
						long constantDelayMs=Long.parseLong(CassandraConstants.reconnectPolicyName.split(",")[1].trim());
						reconnectPolicy=new ConstantReconnectionPolicy(constantDelayMs);
					}
				}
					
				// With a local data centre, queries are confined to white-listed local nodes and
				// the extra socket, pooling and logging options below are applied.
				if (localDC != null && localDC.length() > 0) {
					// Zero hosts per remote data centre means the policy never routes to another
					// data centre.
					DCAwareRoundRobinPolicy connectPolicy = DCAwareRoundRobinPolicy.builder().withLocalDc(localDC).withUsedHostsPerRemoteDc(0).build();
					List<InetSocketAddress> address = new ArrayList<InetSocketAddress>();
					// Starts from the seed list and is replaced only when the data-centre lookup
					// finds nodes that survive the blacklist.
					String[] localDCNodes = curClusterInfo.getSeeds().split(",");
					Set<String> localDCIps = getAllNodesInLocalDC(curClusterInfo.getSeeds().split(","), localDC);
					if(localDCIps!=null && CassandraConstants.blackListIps!=null && !CassandraConstants.blackListIps.isEmpty() )
					{
						// Blacklist entries are compared exactly with the trimmed host addresses
						// that getAllNodesInLocalDC returns.
						localDCIps.removeIf((String ip)->CassandraConstants.blackListIps.contains(ip));
					}	
					// If every local node is blacklisted, this stays false and the unfiltered seed
					// list is used instead.
					if(localDCIps!=null && localDCIps.size() > 0)
					{
						localDCNodes = localDCIps.toArray(new String[localDCIps.size()]);
						LoggerUtil.cassandraLogger.log(Level.INFO,localDC + " Nodes found are :"+localDCIps+"("+localDCIps.size()+")");
					}	
					for(int i = 0 ; i < localDCNodes.length ; i++) {
						// Every node is white-listed on port 9042; getByName resolves host names
						// and can throw, which leaves connect.
						InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(localDCNodes[i]),9042);
						address.add(socketAddress);
					}
					if(address.isEmpty()) {
						throw new Exception("WhiteList Address Empty");
					}
					// Wrapping the data-centre policy restricts it to exactly these socket
					// addresses.
					WhiteListPolicy whiteListPolicy = new WhiteListPolicy(connectPolicy, address);
					SocketOptions  options = new SocketOptions();
					options.setReuseAddress(true);
					LoggerUtil.cassandraLogger.log(Level.SEVERE, localDC + "CONNECTION WITH WHITE LIST POLICY ==>"+whiteListPolicy);
					// Contact points are still the original seeds; only query routing is limited
					// to the white list.
					Cluster.Builder cassClusBuilder = withProtocolVersion(Cluster.builder().withoutJMXReporting().addContactPoints(node).withLoadBalancingPolicy(whiteListPolicy).withSocketOptions(options),protocolVersion).withReconnectionPolicy(reconnectPolicy);
					
					if(CassandraConstants.isCassandraAuthRequired)
					{
						cassClusBuilder.withCredentials(CassandraConstants.cassAuthUserName, CassandraConstants.cassAuthPassword);
					}
					
					// The host listener is registered only on this path.
					curCluster = cassClusBuilder.build().register(new HostListener());
					
					// Logs queries slower than the threshold, capping the logged parameters at
					// 100, each value at 200 characters and the query text at 1000.
					if(CassandraConstants.queryLoggerLogSlowQueryExceedingLatencyInMillis>0)
					{
						QueryLogger queryLogger = QueryLogger.builder()
								 .withConstantThreshold(CassandraConstants.queryLoggerLogSlowQueryExceedingLatencyInMillis)
								 .withMaxLoggedParameters(100)
								 .withMaxParameterValueLength(200)
								 .withMaxQueryStringLength(1000)
								 .build();
						curCluster.register(queryLogger);
					}
					
					// Each option below is applied only when configured (positive or non-null),
					// otherwise the driver default stays, and all are set before the connect call
					// further down opens the session.
					if(CassandraConstants.fetchSize>0)
					{
						curCluster.getConfiguration().getQueryOptions().setFetchSize(CassandraConstants.fetchSize);
					}

					if(CassandraConstants.socketConnectTimeout>0)
					{
						curCluster.getConfiguration().getSocketOptions().setConnectTimeoutMillis(CassandraConstants.socketConnectTimeout);
					}

					if(CassandraConstants.socketReadTimeout>0)
					{
						curCluster.getConfiguration().getSocketOptions().setReadTimeoutMillis(CassandraConstants.socketReadTimeout);
					}

					if(CassandraConstants.socketKeepAlive!=null)
					{
						curCluster.getConfiguration().getSocketOptions().setKeepAlive(CassandraConstants.socketKeepAlive);
					}

					if(CassandraConstants.socketTcpNoDelay!=null)
					{
						curCluster.getConfiguration().getSocketOptions().setTcpNoDelay(CassandraConstants.socketTcpNoDelay);
					}

					if(CassandraConstants.poolingOptionsHeartbeatIntervalSeconds>0)
					{
						curCluster.getConfiguration().getPoolingOptions().setHeartbeatIntervalSeconds(CassandraConstants.poolingOptionsHeartbeatIntervalSeconds);
					}
					
					// Both values must be positive, and they apply to LOCAL-distance hosts only.
					if(CassandraConstants.poolingOptionsCoreConnectionsPerHost>0 && CassandraConstants.poolingOptionsMaxConnectionsPerHost>0)
					{
						curCluster.getConfiguration().getPoolingOptions().setConnectionsPerHost(HostDistance.LOCAL, CassandraConstants.poolingOptionsCoreConnectionsPerHost, CassandraConstants.poolingOptionsMaxConnectionsPerHost);
					}
					if(CassandraConstants.poolingOptionsIdleTimeoutSeconds>0)	
					{
						curCluster.getConfiguration().getPoolingOptions().setIdleTimeoutSeconds(CassandraConstants.poolingOptionsIdleTimeoutSeconds);
					}
					
					LoggerUtil.cassandraLogger.log(Level.INFO, "Reconnect Policy : "+curCluster.getConfiguration().getPolicies().getReconnectionPolicy()
							  +" , Retry Policy: "+curCluster.getConfiguration().getPolicies().getRetryPolicy()
							  +", Address Translater: "+curCluster.getConfiguration().getPolicies().getAddressTranslator()
							  +" , speculativePolicy: "+curCluster.getConfiguration().getPolicies().getSpeculativeExecutionPolicy());
					LoggerUtil.cassandraLogger.log(Level.INFO, "Query Options: Fetch Size="+curCluster.getConfiguration().getQueryOptions().getFetchSize());
					LoggerUtil.cassandraLogger.log(Level.INFO, "Socket Options:    ConnectTimeoutMillis="+curCluster.getConfiguration().getSocketOptions().getConnectTimeoutMillis()
									+" , ReadTimeoutMillis="+curCluster.getConfiguration().getSocketOptions().getReadTimeoutMillis()
									+" , KeepAlive="+curCluster.getConfiguration().getSocketOptions().getKeepAlive()
									+" , TcpNoDelay="+curCluster.getConfiguration().getSocketOptions().getTcpNoDelay());
					LoggerUtil.cassandraLogger.log(Level.INFO, "Pooling Options:    HeartbeatIntervalSeconds="+curCluster.getConfiguration().getPoolingOptions().getHeartbeatIntervalSeconds()
									+" , CoreConnectionsPerHost="+ curCluster.getConfiguration().getPoolingOptions().getCoreConnectionsPerHost(HostDistance.LOCAL)
									+" , MaxConnectionsPerHost="+ curCluster.getConfiguration().getPoolingOptions().getMaxConnectionsPerHost(HostDistance.LOCAL)
									+" , PoolTimeoutMillis="+curCluster.getConfiguration().getPoolingOptions().getPoolTimeoutMillis()
									+" , IdleTimeoutSeconds="+curCluster.getConfiguration().getPoolingOptions().getIdleTimeoutSeconds());
				} 
				else 
				{
					// Without a local data centre the cluster gets no load-balancing override,
					// host listener, query logger or socket and pooling tuning.
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "CONNECTION WITHOUT POLICY ==>"+node);
					Cluster.Builder cassClusBuilder = withProtocolVersion(Cluster.builder().withoutJMXReporting().addContactPoints(node).withReconnectionPolicy(reconnectPolicy),protocolVersion);
					
					if(CassandraConstants.isCassandraAuthRequired)
					{
						cassClusBuilder.withCredentials(CassandraConstants.cassAuthUserName, CassandraConstants.cassAuthPassword);
					}
					
					curCluster = cassClusBuilder.build();
				}
				// Stored so that later keyspaces on this cluster reuse it instead of building
				// another one.
				curClusterInfo.setClusterObject(curCluster);
			}
			try {
				
				// The session is opened without a keyspace and stored under this wrapper's
				// keyspace name.
				Session keyspaceSession = curCluster.connect();
				curClusterInfo.getSessions().put(keyspace, keyspaceSession);
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "SESSION VALUE POST CONNECT===>"+keyspaceSession);
			}catch (Exception e) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "CLUSTER CONNECT EXCEPTION"+LoggerUtil.getStackTrace(e));
				// clusterRetry is static, shared by all clusters, and reset only after a
				// successful connect. The first failure makes one nested attempt, whose success
				// ends this call; a second failure raises it to 2 and stops.
				clusterRetry++;
				// Only the local variable is cleared; the ClusterInfo still holds the cluster, so
				// the nested attempt reuses it rather than building a new one.
				curCluster = null;
				if(clusterRetry<2){
					connect(node,curClusterInfo);
					return;
				}	
				throw e;
			}
			// On success, the schema holder's keyspace metadata is overwritten with this cluster's
			// keyspaces on every connect.
			Metadata metadata = curCluster.getMetadata();
			CassandraSchemaHolder.schemaHolder.setKeyspaceMetadata(metadata.getKeyspaces());
			LoggerUtil.cassandraLogger.log(Level.INFO, "Connected to cluster : "+metadata.getClusterName() +" cluster hash"+curCluster); 
			for (Host host : metadata.getAllHosts()) {
							LoggerUtil.cassandraLogger.log(Level.INFO,"datacenter: " + host.getDatacenter()+" host address "+host.getAddress()+" Rack: " + host.getRack());
			
			}
			// Reset only here, after a fully successful connect.
			clusterRetry=0;
		}
	}

	/**
	 * Closes each cluster object; a cluster that was never connected throws NullPointerException,
	 * which is logged and skipped. The session maps keep their entries.
	 */
	public static void close()
	{
		for(String clusterName : clustersDet.clusterList.keySet()) {
			try
			{
				clustersDet.getClusterInfo(clusterName).getClusterObject().close();
			} catch (Exception e)
			{
				LoggerUtil.cassandraLogger.log(Level.SEVERE, clusterName+": "+LoggerUtil.getStackTrace(e));
			}		
		}	
	}

	public static boolean initiateCassandraSchema(String xmlPath, String propertyFilePath) throws Exception {
		// Delegates with no replication XML.
		return initiateCassandraSchema(xmlPath,propertyFilePath,null);
	}
	
	/* Connects to cassandra for assisting schema creation, if it is required */
	public static boolean initiateCassandraSchema(String xmlPath,String propertyFilePath, String replicationXML) throws Exception {
		// Holds the result of the last seed list's schema creation, which is what the method
		// returns; false when no seed-list key exists.
		Boolean cassandraSchemaCreated =false;
		try{			
			Properties cassaProps = new Properties();
			// The properties file is read again on every call.
			try (FileInputStream propertiesFile = new FileInputStream(propertyFilePath)) {
				cassaProps.load(propertiesFile);
			}
			
			// JMX credentials are read only when the flag is true; a missing username or password
			// key then throws on trim.
			CassandraConstants.isJmxCassAuthEnabled = Boolean.parseBoolean(cassaProps.getProperty("cassandra.jmx.auth.enabled","false"));
			if(CassandraConstants.isJmxCassAuthEnabled)
			{
				CassandraConstants.jmxCassAuthUserName = cassaProps.getProperty("cassandra.jmx.auth.username").trim();		
				CassandraConstants.jmxCassAuthPassword = cassaProps.getProperty("cassandra.jmx.auth.password").trim();
			}

			// Authentication is enabled only when both keys exist and both values are non-blank
			// after trimming.
			if(cassaProps.containsKey("cassandra.app.username") && cassaProps.containsKey("cassandra.app.password"))
			{
				if(cassaProps.getProperty("cassandra.app.username").trim().length()>0 && cassaProps.getProperty("cassandra.app.password").trim().length()>0)
				{
					CassandraConstants.isCassandraAuthRequired=true;		
					CassandraConstants.cassAuthUserName = cassaProps.getProperty("cassandra.app.username").trim();		
					CassandraConstants.cassAuthPassword = cassaProps.getProperty("cassandra.app.password").trim();
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Authentication credentials present");
				}
				else
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Authentication disabled due to empty username or password");
				}
			}
			else
			{
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Authentication credentials keys not present");
			}

			if(cassaProps.containsKey("cassandra.protocol.version") && cassaProps.getProperty("cassandra.protocol.version").trim().length()>0)
			{
				// Stored untrimmed; both this method and connect match it case-insensitively
				// against v1 to v5.
				CassandraConstants.protocolVersionName=cassaProps.getProperty("cassandra.protocol.version");
			}
			
			if(cassaProps.containsKey("cassandra.reconnect.policy") && cassaProps.getProperty("cassandra.reconnect.policy").trim().length()>0)
			{
				CassandraConstants.reconnectPolicyName=cassaProps.getProperty("cassandra.reconnect.policy");
			}

			if(cassaProps.containsKey("cassandra.queryLogger.logSlowQuery.exceeding.latencyInMillis") && cassaProps.getProperty("cassandra.queryLogger.logSlowQuery.exceeding.latencyInMillis").trim().length()>0)
			{
				// Numeric settings use plain parse calls, so a malformed value throws and is
				// logged and rethrown by the outer handler.
				CassandraConstants.queryLoggerLogSlowQueryExceedingLatencyInMillis=Long.parseLong(cassaProps.getProperty("cassandra.queryLogger.logSlowQuery.exceeding.latencyInMillis"));
			}


			if(cassaProps.containsKey("cassandra.queryOptions.fetchSize") && cassaProps.getProperty("cassandra.queryOptions.fetchSize").trim().length()>0)
			{
				CassandraConstants.fetchSize=Integer.parseInt(cassaProps.getProperty("cassandra.queryOptions.fetchSize"));
			}

			if(cassaProps.containsKey("cassandra.socketOptions.connectTimeout") && cassaProps.getProperty("cassandra.socketOptions.connectTimeout").trim().length()>0)
			{
				CassandraConstants.socketConnectTimeout=Integer.parseInt(cassaProps.getProperty("cassandra.socketOptions.connectTimeout"));
			}

			if(cassaProps.containsKey("cassandra.socketOptions.readTimeout") && cassaProps.getProperty("cassandra.socketOptions.readTimeout").trim().length()>0)
			{
				CassandraConstants.socketReadTimeout=Integer.parseInt(cassaProps.getProperty("cassandra.socketOptions.readTimeout"));
			}

			if(cassaProps.containsKey("cassandra.socketOptions.keepAlive") && cassaProps.getProperty("cassandra.socketOptions.keepAlive").trim().length()>0)
			{
				CassandraConstants.socketKeepAlive=Boolean.parseBoolean(cassaProps.getProperty("cassandra.socketOptions.keepAlive"));
			}

			if(cassaProps.containsKey("cassandra.socketOptions.tcpNoDelay") && cassaProps.getProperty("cassandra.socketOptions.tcpNoDelay").trim().length()>0)
			{
				CassandraConstants.socketTcpNoDelay=Boolean.parseBoolean(cassaProps.getProperty("cassandra.socketOptions.tcpNoDelay"));
			}

			if(cassaProps.containsKey("cassandra.queryOptions.maxSelectLimit") && cassaProps.getProperty("cassandra.queryOptions.maxSelectLimit").trim().length()>0)
			{
				CassandraConstants.maxSelectLimit=Integer.parseInt(cassaProps.getProperty("cassandra.queryOptions.maxSelectLimit","0"));
			}

			if(cassaProps.containsKey("cassandra.poolingOptions.heartbeatIntervalSeconds") && cassaProps.getProperty("cassandra.poolingOptions.heartbeatIntervalSeconds").trim().length()>0)
			{
				CassandraConstants.poolingOptionsHeartbeatIntervalSeconds=Integer.parseInt(cassaProps.getProperty("cassandra.poolingOptions.heartbeatIntervalSeconds"));
			}

			if(cassaProps.containsKey("cassandra.poolingOptions.coreConnectionsPerHost") && cassaProps.getProperty("cassandra.poolingOptions.coreConnectionsPerHost").trim().length()>0)
			{
				CassandraConstants.poolingOptionsCoreConnectionsPerHost=Integer.parseInt(cassaProps.getProperty("cassandra.poolingOptions.coreConnectionsPerHost"));
			}

			if(cassaProps.containsKey("cassandra.poolingOptions.maxConnectionsPerHost") && cassaProps.getProperty("cassandra.poolingOptions.maxConnectionsPerHost").trim().length()>0)
			{
				CassandraConstants.poolingOptionsMaxConnectionsPerHost=Integer.parseInt(cassaProps.getProperty("cassandra.poolingOptions.maxConnectionsPerHost"));
			}
			
			if(cassaProps.containsKey("cassandra.poolingOptions.idleTimeoutSeconds") && cassaProps.getProperty("cassandra.poolingOptions.idleTimeoutSeconds").trim().length()>0)
			{
				CassandraConstants.poolingOptionsIdleTimeoutSeconds=Integer.parseInt(cassaProps.getProperty("cassandra.poolingOptions.idleTimeoutSeconds"));
			}

			if(cassaProps.containsKey("cassandra.commonspace.cluster") && cassaProps.getProperty("cassandra.commonspace.cluster").trim().length()>0)
			{
				commonSpaceClusterName=cassaProps.getProperty("cassandra.commonspace.cluster").trim();
			}

			if(cassaProps.containsKey("cassandra.PreQueryExecutionClassname") && cassaProps.getProperty("cassandra.PreQueryExecutionClassname").trim().length()>0)
			{
				String className = cassaProps.getProperty("cassandra.PreQueryExecutionClassname").trim();
				// Hook classes are created through their no-argument constructors; a missing class
				// or wrong type aborts the whole setup through the outer handler.
				preQueryExecution = (PreQueryExecution)Class.forName(className).newInstance();
			}

			if(cassaProps.containsKey("cassandra.PostQueryExecutionClassname") && cassaProps.getProperty("cassandra.PostQueryExecutionClassname").trim().length()>0)
			{
				String className = cassaProps.getProperty("cassandra.PostQueryExecutionClassname").trim();
				postQueryExecution = (PostQueryExecution)Class.forName(className).newInstance();
			}
			
			if(cassaProps.containsKey("cassandra.MultiWriteProcessorClassname") && cassaProps.getProperty("cassandra.MultiWriteProcessorClassname").trim().length()>0)
			{
				String className = cassaProps.getProperty("cassandra.MultiWriteProcessorClassname").trim();
				multiWriteProcessor = (MultiWriteProcessor)Class.forName(className).newInstance();
			}
			
			if(cassaProps.containsKey("cassandra.schemacreation.disable") && cassaProps.getProperty("cassandra.schemacreation.disable").trim().length()>0)
			{
				// Passed on to CassandraConstants, which decides whether schema creation runs.
				CassandraConstants.setDisableSchemaCreation(Boolean.parseBoolean(cassaProps.getProperty("cassandra.schemacreation.disable")));
			}
			
			if(cassaProps.containsKey("cassandra.CustomCassandraMetricsClassname") && cassaProps.getProperty("cassandra.CustomCassandraMetricsClassname").trim().length()>0)
			{
				try
				{
					// Instantiate the configured handler first so that an unusable class keeps the dummy handler
					String metricClassName = cassaProps.getProperty("cassandra.CustomCassandraMetricsClassname").trim();
					CassandraMetricsHandler cassCall = (CassandraMetricsHandler)Class.forName(metricClassName).newInstance();
					customCassMetricClassName=metricClassName;
				}
				catch (Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Initializing dummy MI Class Not sending Metrics Instrumentation Data",e);
				}
			}
			else
			{	
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra query performace data will not be pusjed to MI");
				
			}
			if (cassaProps.containsKey("cassandra.blacklist.nodes") && cassaProps.getProperty("cassandra.blacklist.nodes").trim().length()>0) {
				try {
					// Entries are trimmed, as connect compares trimmed addresses. Repeated loads add to
					// the same list.
					List<String> propVal = Arrays.asList(cassaProps.getProperty("cassandra.blacklist.nodes").trim().split("\\s*,\\s*"));
					CassandraConstants.blackListIps.addAll(propVal);
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "The list of Ips blacklisted in driver are "+propVal);
				}catch(Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE,"Exception while loading blacklisted Ips ",e);
				}
			}
			// Same version mapping as connect; equalsIgnoreCase makes the upper-case literals
			// equivalent.
			ProtocolVersion protocolVersion=null;
			if(CassandraConstants.protocolVersionName!=null && CassandraConstants.protocolVersionName.trim().length()>1)
			{
				if("V1".equalsIgnoreCase(CassandraConstants.protocolVersionName))
				{
					protocolVersion=ProtocolVersion.V1;
				}
				else if("V2".equalsIgnoreCase(CassandraConstants.protocolVersionName))
				{
					protocolVersion=ProtocolVersion.V2;
				}
				else if("V3".equalsIgnoreCase(CassandraConstants.protocolVersionName))
				{
					protocolVersion=ProtocolVersion.V3;
				}
				else if("v4".equalsIgnoreCase(CassandraConstants.protocolVersionName))
				{
					protocolVersion=ProtocolVersion.V4;
				}
				else if("v5".equalsIgnoreCase(CassandraConstants.protocolVersionName))
				{
					protocolVersion=ProtocolVersion.V5;
				}
			}
			
			// Seed keys are numbered: "cassandra.seednodes", then "cassandra.seednodes.2", ".3"
			// and so on, stopping at the first missing key, so a gap ends the scan.
			int i=0;
			while (true)
			{
				
				i++;
				String seedNodePropName="cassandra.seednodes";
				if (i > 1) {
					seedNodePropName=seedNodePropName+"."+i;
				}

				if (!cassaProps.containsKey(seedNodePropName)) {
					break;
				}
				
				String[] tempSeeds = cassaProps.getProperty(seedNodePropName).split(",");
				
				// Only a value made entirely of commas splits to no elements, for example ",", and
				// then the method returns false at once.
				if (tempSeeds.length == 0) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "CASSANDRA PROPERTIES MAY NOT BE INITIALISED OR NOT PRESENT. CHECK THE DOCS");
					return false;
				}
				
				LoggerUtil.cassandraLogger.log(Level.INFO, "Going to connect cluster with seed nodes: " +cassaProps.getProperty(seedNodePropName));
				Cluster.Builder cassClusBuilder = withProtocolVersion(Cluster.builder().addContactPoints(tempSeeds),protocolVersion);
				
				if(CassandraConstants.isCassandraAuthRequired)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "Cassandra Authentication enabled. Going to connect with credentials");
					cassClusBuilder.withCredentials(CassandraConstants.cassAuthUserName, CassandraConstants.cassAuthPassword);
				}
				
				Cluster cluster =cassClusBuilder.build();
				Metadata metadata = cluster.getMetadata();
				
				// The first seed list's cluster becomes the default. Two seed lists that reach the
				// same cluster name overwrite each other's entry.
				clustersDet.addToClusterList(metadata.getClusterName(),cassaProps.getProperty(seedNodePropName),metadata.getAllHosts(),i<=1);
				CASS_CLUSTER_NAME_THREAD_LOCAL.set(null);
				CASS_CLUSTER_NAME_THREAD_LOCAL.remove();
				// Clearing and then setting leaves this thread pointed at the cluster just
				// processed; after the loop it names the last one.
				CASS_CLUSTER_NAME_THREAD_LOCAL.set(metadata.getClusterName());
				// The cluster, and with it the session, is closed even when the session open or
				// schema creation throws.
				try {
					Session session = cluster.connect();
					// A new schema holder is created for each seed list, so after the loop it
					// reflects the last cluster processed.
					CassandraSchemaHolder.schemaHolder = new SchemaMapper();
					CassandraSchemaHolder.schemaHolder.setKeyspaceMetadata(metadata.getKeyspaces());
					LoggerUtil.cassandraLogger.log(Level.INFO, "Connected to schema creation for cluster: "+metadata.getClusterName() + " , cluster hash: "+ cluster);					
					if (session != null)
						cassandraSchemaCreated = CassandraSchemaOperations.getNewSchema(session, xmlPath, replicationXML);

					session.close();
				} finally {
					// Closing the cluster here also ends the temporary session if an earlier step
					// threw.
					cluster.close();
				}

			}
		} catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE,"Exception while initiating cassandra schema",e);
			throw e;
		}
		return cassandraSchemaCreated;
	}
 
	
	//API for getting the addressses of all Cassandra hosts
	public static Set<String> getHostAddresses(String clusterName)
	{
		// Created inside the try, so an unknown cluster name ends in an empty set after the
		// exception is logged; a null name uses the default cluster.
		Set<String> hostSet = null;
		try
		{
			hostSet=new HashSet<>();
			for (Host host : clustersDet.getClusterInfo(clusterName).getAllHosts()) 
			{
				hostSet.add(host.getSocketAddress().getHostString());
			}	
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE,"The exception is ",e);
		}

		return hostSet;
	}

	/* 
	 * Initialise cassandra cluster
	 * path to configuration file */

	public static void initialiseCassandraCluster(String pathToCassandraProperties,List<String> keyspaces) throws Exception{
		// Delegates with no local data centre, so connect builds clusters without the white-list
		// policy.
		initialiseCassandraCluster(pathToCassandraProperties,keyspaces,null);
	}


	/**
	 * For each cluster and keyspace still lacking a session, this re-reads the file, applies the
	 * retry, filtering and notifier settings, and builds a wrapper. Because that constructor
	 * connects every cluster lacking the keyspace, later clusters usually find the session already
	 * present.
	 */
	public static void initialiseCassandraCluster(String pathToCassandraProperties,List<String> keyspaces,String localDCName) throws Exception {
		try
		{
			
			LoggerUtil.cassandraLogger.log(Level.INFO, "SESSION OBJECT===>");
			getCassandraSessions();
			for(String clusterName : clustersDet.clusterList.keySet()) {
				Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
				for (String keyspace:keyspaces) {
					if(cassSessions.get(keyspace)==null)
					{
						Properties cassaProps = new Properties();
						try (FileInputStream propertiesFile = new FileInputStream(pathToCassandraProperties)) {
							cassaProps.load(propertiesFile);
						}
						// When the key is absent, filtering is allowed.
						CassandraConstants.allowFiltering = cassaProps.getProperty("cassandra.allow.filtering") != null? Boolean.parseBoolean(cassaProps.getProperty("cassandra.allow.filtering")): true;
						String readRetries= cassaProps.getProperty("cassandra.read.retries");
						if(readRetries!=null) {
							CassandraConstants.defaultMaxReadRetries= Integer.valueOf(readRetries);
						}				
						String writeRetries = cassaProps.getProperty("cassandra.write.retries");
						if(writeRetries!=null) {
							CassandraConstants.defaultMaxWriteRetries = Integer.valueOf(writeRetries);
						}
						String className = cassaProps.getProperty("cassandra.classname");
						if(className!=null) {
							HostListener.notifierClass = (CassandraNotifier) Class.forName(className).newInstance();
						}
						if(cassaProps.containsKey("cassandra.operationtimeout.retries") && cassaProps.getProperty("cassandra.operationtimeout.retries").trim().length()>0)
						{
							CassandraConstants.defaultMaxOperationTimeOutRetries=Integer.valueOf(cassaProps.getProperty("cassandra.operationtimeout.retries"));
						}
						// Must be set before the constructor, because connect reads the static
						// field.
						localDC = localDCName;
						new AccessWrapper(keyspace);
						LoggerUtil.cassandraLogger.log(Level.INFO, "SESSION OBJECT===>");
						getCassandraSessions();
						// Fetched again because the constructor filled the map.
						cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
						Session session = cassSessions.get(keyspace);
						// The first missing session sets the stop flag, after which connect and
						// execute are no-ops for every keyspace, including those this loop has not
						// reached yet.
						if(session == null && !stopCassOpForInstance){
							stopCassOpForInstance = true;
							if(CassandraConstants.isCassandraEnabled) {
								LoggerUtil.cassandraLogger.log(Level.INFO, "CASSANDRA NEVER GOT INITIATED FOR THIS INSTANCE. HAVE YOU INITIALISED THE CASSANDRA KEYSPACE"+keyspace+" BEFORE THIS.");
							} else {
								LoggerUtil.cassandraLogger.log(Level.INFO, "CHECK YOUR LOCAL CASSANDRA SET UP");
							}
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Error getting initializaing from ../conf/cassandra.properties. Eg. we get list of Cassandra Seed Nodes here.");
			throw e;
		}
	}
	
	public static void initialiseCassandraCluster(Properties cassandraProps, List<String> keyspaces) throws Exception{
		initialiseCassandraCluster(cassandraProps,keyspaces,null);
	}

	public static void initialiseCassandraCluster(Properties cassandraProps, List<String> keyspaces, final String localDCName) throws Exception {
		// Same flow as the path version, but with keyspaces in the outer loop; it reads only the
		// notifier and read and write retry keys, plus the backup settings.
		try {

			if (cassandraProps == null || cassandraProps.size() == 0) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "CASSANDRA PROPERTIES OBJECT CANNOT BE NULL OR EMPTY, SHOULD HAVE SEED NODES TO INITIALISE CLUSTER");
				// Empty or null properties only log and return, so nothing is connected and
				// nothing is thrown.
				return;
			}
			// Only the keys are logged, the values may hold credentials
			LoggerUtil.cassandraLogger.log(Level.INFO, "CASS PROPS OBJECT===>"+cassandraProps.keySet());
			String className = cassandraProps.getProperty("cassandra.classname");
			if(className!=null) {
				HostListener.notifierClass = (CassandraNotifier) Class.forName(className).newInstance();
			}
			String readRetries= cassandraProps.getProperty("cassandra.read.retries");
			if(readRetries!=null) {
				CassandraConstants.defaultMaxReadRetries= Integer.valueOf(readRetries);
			}				
			String writeRetries = cassandraProps.getProperty("cassandra.write.retries");
			if(writeRetries!=null) {
				CassandraConstants.defaultMaxWriteRetries = Integer.valueOf(writeRetries);
			}
			// get is used rather than getProperty, so a non-String value such as a Boolean is also
			// accepted through toString.
			Object isBackUpRequired = cassandraProps.get("backup.required");
			if(isBackUpRequired!=null && Boolean.parseBoolean(isBackUpRequired.toString())) {
				CassandraConstants.isBackUpRequired = Boolean.valueOf(isBackUpRequired.toString());
				CassandraConstants.backUpDir = cassandraProps.getProperty("backup.directory") ;
				if (CassandraConstants.backUpDir == null) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO BACKUP DIRECTORY PROVISIONED TO START");
					throw new StartUpException("CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO BACKUP DIRECTORY PROVISIONED TO START");
				}
				String yamlFilePath = cassandraProps.getProperty("backup.yamlfile") ;
				if (yamlFilePath == null) {
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO CASSANDRA YAML PROVISIONED TO START");
					throw new StartUpException("CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO CASSANDRA YAML PROVISIONED TO START");
				}
				// Recovery runs before any session is opened.
				new InitiateRecoveryModule(yamlFilePath).initiate();	
			}
			LoggerUtil.cassandraLogger.log(Level.INFO, "SESSION OBJECT===>");
			getCassandraSessions();
			for (String keyspace:keyspaces) {
				for(String clusterName : clustersDet.clusterList.keySet()) {
					Sessions cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
					if(cassSessions.get(keyspace)==null) {
						localDC = localDCName;
						new AccessWrapper(keyspace);
						LoggerUtil.cassandraLogger.log(Level.INFO, "SESSION OBJECT===>");
						getCassandraSessions();
						cassSessions = clustersDet.getClusterInfo(clusterName).getSessions();
						Session session = cassSessions.get(keyspace);
						if(session == null && !stopCassOpForInstance){
							stopCassOpForInstance = true;
							if(CassandraConstants.isCassandraEnabled) {
								LoggerUtil.cassandraLogger.log(Level.INFO, "CASSANDRA NEVER GOT INITIATED FOR THIS INSTANCE. HAVE YOU INITIALISED THE CASSANDRA KEYSPACE"+keyspace+" BEFORE THIS.");
							} else {
								LoggerUtil.cassandraLogger.log(Level.INFO, "CHECK YOUR LOCAL CASSANDRA SET UP");
							}
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "Error getting initializaing from ../conf/cassandra.properties. Eg. we get list of Cassandra Seed Nodes here.");
			throw e;
		}
	}


	public static void initialiseCassandraCluster(String pathToCassandraProperties) throws Exception {
		if(pathToCassandraProperties == null || pathToCassandraProperties.length() == 0) {
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "CASSANDRA PROPERTIES PATH CANNOT BE NULL OR EMPTY.");
			return;
		}
		Properties cassaProps = new Properties();
		try (FileInputStream propertiesFile = new FileInputStream(pathToCassandraProperties)) {
			cassaProps.load(propertiesFile);
		}
		String localDC = cassaProps.getProperty("cassandra.localDC");
		// cassandra.keyspaces is required; entries are split on commas without trimming, so they
		// must match keyspace names exactly.
		List<String> keyspaces = Arrays.asList(cassaProps.getProperty("cassandra.keyspaces").split(","));
		initialiseCassandraCluster(cassaProps, keyspaces, localDC);	
	}

	PreparedStatement getPreparedStatement(String query) {
		// Prepares on the session of the thread's cluster, or the default cluster, for this
		// wrapper's keyspace.
		return clustersDet.getClusterInfo().getSessions().get(keyspace).prepare(query);
	}
	
	
	public static void initialiseCassandraCluster(ClusterInitialisationParams params) throws Exception {
				
		// For Recovery Module
		CassandraConstants.isBackUpRequired = params.isBackUpRequired();
		if (CassandraConstants.isBackUpRequired) {
			CassandraConstants.backUpDir = params.getBackUpDir() ;
			if (CassandraConstants.backUpDir == null) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO BACKUP DIRECTORY PROVISIONED TO START");
				throw new StartUpException("CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO BACKUP DIRECTORY PROVISIONED TO START");
			}
			if (params.getYamlFilePath() == null) {
				LoggerUtil.cassandraLogger.log(Level.SEVERE, "CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO CASSANDRA YAML PROVISIONED TO START");
				throw new StartUpException("CANNOT INITIATE CASSANDRA. PROBLEM WITH BACK UP DIRECTORY CONFIGURATION. NO CASSANDRA YAML PROVISIONED TO START");
			}
			LoggerUtil.cassandraLogger.log(Level.SEVERE,"GOING TO INITIATE RECOVERY MODULE");
			new InitiateRecoveryModule(params.getYamlFilePath()).initiate();
		}
		
		initiateCassandraSchema(params.getDictionaryXMLPath(), params.getPathToCassandraProperties(), params.getReplicationXMLPath());
		// The keyspace list comes from CassandraSchemaHolder, which initiateCassandraSchema has
		// just repopulated.
		initialiseCassandraCluster(params.getPathToCassandraProperties(), CassandraSchemaHolder.getKeyspaces(), params.getLocalDC());	
	}

	private static Cluster.Builder withProtocolVersion(Cluster.Builder builder, ProtocolVersion protocolVersion) {
		// The driver refuses a null version; without one it negotiates the version.
		return protocolVersion == null ? builder : builder.withProtocolVersion(protocolVersion);
	}

	static void setCommonSessionMapping(String sessionName, String commonSession) {
		// Applies to the sessions of the thread's cluster, or the default cluster when the thread
		// has none set.
		clustersDet.getClusterInfo().getSessions().setCommonCassandraSessionsMapping(sessionName,commonSession);
	
	}
	
	public static String getJMXSuffix(String nodeIp)
	{
		// Sums the dot-separated numeric parts and returns the sum modulo 3 as text; parts 1, 2, 3
		// and 4 sum to 10, giving "1". A non-numeric part throws NumberFormatException.
		String[] sumIps = nodeIp.split("\\.");
		int result=0;
		for(String tempVal : sumIps)
		{
			result = result + Integer.valueOf(tempVal);
		}
		return String.valueOf(result%3);

	}
	
}
