package com.talrazo.cassandra.util;

import com.datastax.driver.core.ConsistencyLevel;
import com.talrazo.cassandra.query.Consistency;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The Class CassandraConstants.
 */
public class CassandraConstants
{

	/** Denotes whether Cassandra is enabled */
	public static boolean isCassandraEnabled = false;

	/** Denotes Cassandra authentication status */
	public static boolean isCassandraAuthRequired = false;

	/** Denotes Cassandra authentication user name */
	public static String cassAuthUserName = "";

	/** Denotes Cassandra authentication password */
	public static String cassAuthPassword = "";

	/** Default consistency options */
	public static ConsistencyLevel defaultConsistency = Consistency.ANY.getConsistency();

	/** Default consistency option for read operations */
	public static ConsistencyLevel defaultReadConsistency = Consistency.ONE.getConsistency();

	/** Default EFFORTS when Exception (network) occurs during READ operation */
	public static int defaultMaxReadRetries = 3;

	/** Default EFFORTS when Exception (OperationTimeout*) occurs during READ operation */
	public static int defaultMaxOperationTimeOutRetries = 2;

	/** Default wait time (ms) before next retry on READ operation Exception */
	public static Long defaultWaitTimeOnRetryEfforts = 100L;

	public static Long repairWait = 50l;

	public static int defaultRepairRetry = 1;

	/** Default EFFORTS when Exception (network) occurs during WRITE operation */
	public static int defaultMaxWriteRetries = 3;

	public static int sameSessionRetries = 1;

	/**
	 * This uses the platform separator, e.g. "com/" on Unix or "com\" on Windows.
	 */
	public static String classDir = "com" + File.separator;

	public static String jarDir;

	/** Denotes whether Table Back Up is enabled */
	public static Boolean isBackUpRequired;

	/** Denotes Table backup directory */
	public static String backUpDir;

	/** JMX Port of Cassandra */
	public static int jmxPort;

	/** JMX Authentication(if enabled) Credentials */
	public static String jmxCassAuthUserName = "";
	public static String jmxCassAuthPassword = "";

	public static boolean isJmxCassAuthEnabled = false;

	/** No Fetching more than n number of rows on every chunk of reads; this boundary is considered by driver */
	public static int fetchSize;

	/** No Fetching more than n number of rows on whole SELECT operation */
	public static int maxSelectLimit;

	public static int socketConnectTimeout;

	public static int socketReadTimeout;

	/**
	 * Boxed with null as the starting state, which stays distinct from false.
	 */
	public static Boolean socketKeepAlive = null;

	public static Boolean socketTcpNoDelay = null;

	public static int poolingOptionsHeartbeatIntervalSeconds;

	public static int poolingOptionsCoreConnectionsPerHost;

	public static int poolingOptionsMaxConnectionsPerHost;

	public static int poolingOptionsIdleTimeoutSeconds;

	public static long queryLoggerLogSlowQueryExceedingLatencyInMillis = 0;

	public static String protocolVersionName;

	public static String reconnectPolicyName;

	public static short queryPrintlength = 250;

	// whether select queries may use ALLOW FILTERING
	public static Boolean allowFiltering = true ;

    private static Boolean disableSchemaCreation = false;

    public static Boolean getDisableSchemaCreation() {
        return disableSchemaCreation;
    }

    public static void setDisableSchemaCreation(Boolean disableSchemaCreation) {
        CassandraConstants.disableSchemaCreation = disableSchemaCreation;
    }

	public static Set<String> blackListIps = new HashSet<String>();

	/**
	 * Seconds per unit, matching the values TTL_UNIT uses. A year counts 365 days (365 × 86400 =
	 * 31536000).
	 */
	private static final int MINUTE_IN_SECONDS = 60, HOUR_IN_SECONDS = 3600, DAY_IN_SECONDS = 86400, YEAR_IN_SECONDS = 31536000;

	/**
	 * Seconds per TTL unit, held as an int. A count of units multiplied by this value can leave
	 * the int range: 69 YEARS is 2,175,984,000 seconds, above 2,147,483,647, while 68 YEARS still
	 * fits.
	 */
	public enum TTL_UNIT
	{
		SECONDS(1), MINUTES(MINUTE_IN_SECONDS), HOURS(HOUR_IN_SECONDS), DAYS(DAY_IN_SECONDS), YEARS(YEAR_IN_SECONDS);

		private int integerValue;

		private TTL_UNIT(int value)
		{
			setIntegerValue(value);
		}

		public int getIntegerValue()
		{
			return integerValue;
		}

		private void setIntegerValue(int integerValue)
		{
			this.integerValue = integerValue;
		}

	}
}
