/*
 * Reads an XML schema definition, and optionally a separate replication XML, to create missing
 * Cassandra keyspaces and indexes and to register a CassandraSchema for every table in
 * CassandraSchemaHolder. getNewSchema walks each database element of a root whose name attribute
 * is cassandra, in document order. For each database it resolves replication settings and calls
 * createKeyspaces when the keyspace is absent from the holder's metadata. It then builds table
 * schemas from columns, primary-key and order-by children and runs index statements directly.
 * Existing tables and handled indexes are cut from the DOM as it goes, removeEmptyNodes drops
 * databases and finally the root once nothing but replication attributes is left, and what
 * survives is serialized and handed to CassandraCreation.cassandraSchemaCreation.
 */
package com.talrazo.framework.cassandra;

import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.exceptions.AlreadyExistsException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class operates the the schema information format. It parses the XML
 * which has the schema definition . Creates the schema format and inserts the
 * same in the CassandraSchemaHolder and creates the DDL Statements which
 * needs to be created. A xml diff check is done so that the same table
 * alteration is not made
 */
public class CassandraSchemaOperations {

    /**
     * Creates the keyspace from the given replication attributes.
     *
     * @param session the session
     * @param replicationNode the replication node
     * @param keyspaceName the keyspace name
     */
    private static void createKeyspaces(Session session, Element replicationNode, String keyspaceName) {

        // Both callers pass an element with this name: the schema child matched by name, or an
        // entry found by getElementsByTagName in the replication file. Any other element makes the
        // method do nothing.
        if (replicationNode.getNodeName().equals("database-replication-attributes")) {
            String replicationParameter = " WITH replication = {";
            // Each element child is one pair, whatever its own tag is. A name child opens the pair
            // and a value child closes it and adds it, so name must come before value. A name with
            // no value is dropped, and a value with no name yields " : 'v'".
            NodeList attributeNodes = replicationNode.getChildNodes();
            int childCount = attributeNodes.getLength();
            List<String> replicationParams = new ArrayList<String>();
            for (int i = 0; i < childCount; i++) {
                String param = "";
                Node attributeNode = attributeNodes.item(i);
                if (attributeNode.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList attributes = attributeNode.getChildNodes();

                    for (int j = 0; j < attributes.getLength(); j++) {
                        Node attribute = attributes.item(j);
                        if (attribute.getNodeName().equals("name")) {
                            param = param + "\'" + attribute.getTextContent() + "\'";

                        } else if (attribute.getNodeName().equals("value")) {
                            param = param + " : \'" + attribute.getTextContent() + "\'";
                            replicationParams.add(param);

                        }
                    }
                }
            }
            // Joins all pairs but the last with commas and then appends the last. With pairs
            // class/SimpleStrategy and replication_factor/3 the result is " WITH replication =
            // {'class' : 'SimpleStrategy','replication_factor' : '3'}".
            for (int k = 0; k < replicationParams.size() - 1; k++) {
                replicationParameter = replicationParameter + replicationParams.get(k) + ",";
            }
            // At least one pair must have been collected. With none, get(-1) throws
            // IndexOutOfBoundsException, which is not caught here and reaches the catch at the end
            // of getNewSchema.
            replicationParameter = replicationParameter + replicationParams.get(replicationParams.size() - 1);

            replicationParameter = replicationParameter + "}";

            // For keyspace ks this gives "CREATE KEYSPACE ks  WITH replication = {...}". The
            // double space comes from the leading space of replicationParameter.
            String createKeySpace = "CREATE KEYSPACE " + keyspaceName + " " + replicationParameter;
            // The statement is logged even when there is no session, so a null session acts as a
            // dry run that only reports the DDL.
            LoggerUtil.cassandraLogger.log(Level.INFO, createKeySpace);
            try {
                if (session != null) {
                    session.execute(createKeySpace);
                }
            } catch (AlreadyExistsException i) {
                LoggerUtil.cassandraLogger.log(Level.SEVERE, keyspaceName + " ALREADY EXISTS ");
            } catch (Exception e) {
                LoggerUtil.cassandraLogger.log(Level.SEVERE,
                    LoggerUtil.getStackTrace(e) + "QUERY FAILED===>" + createKeySpace);
            }

        }

    }

    /**
     * Load schema.
     *
     * @param session the session
     * @param xmlPath the xml path
     * @param replicationXML the replication xml
     * @return the boolean
     */
    public static Boolean getNewSchema(Session session, String xmlPath, String replicationXML) {
        // isEmptyDoc turns true only when the whole root is pruned away. cassandraSchemaCreated is
        // the return value and turns true only after the pruned document has been passed to
        // CassandraCreation without an exception.
        Boolean isEmptyDoc = false;
        Boolean cassandraSchemaCreated = false;
        LoggerUtil.cassandraLogger.log(Level.INFO, "INTO SCHEMA CREATION " + " " + replicationXML);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Turning off external general and parameter entities keeps the parser from loading
            // resources named by entity references in the schema file. The replication parser
            // below is set up the same way.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parse(String) treats xmlPath as a URI, so a plain file path has to resolve as one.
            Document doc = db.parse(xmlPath);

            /*
             * WHEN A REPLICATION FILE IS PROVIDED, THE REPLICATION DETAILS OF
             * EACH KEYSPACE ARE TAKEN FROM IT. OTHERWISE THEY MUST BE PRESENT
             * IN THE SCHEMA FILE.
             */

            NodeList list_replication =null;
            // Stays null when no replication file is given. In that case each database must carry
            // its own replication child, which the check further down enforces.
            Document doc_replication = null;
            if (replicationXML != null) {
                DocumentBuilderFactory dbf_replication = DocumentBuilderFactory.newInstance();
                dbf_replication.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf_replication.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db_replication = dbf_replication.newDocumentBuilder();
                doc_replication = db_replication.parse(replicationXML);
                // Collects every replication element anywhere in the replication file, in document
                // order. Each one is later matched to a keyspace by its name attribute, ignoring
                // case.
                list_replication = doc_replication.getElementsByTagName("database-replication-attributes");
                if (list_replication.getLength() == 0) {
                    // An empty replication file aborts the run before any keyspace is touched.
                    throw new ParsingException("REPLICATION FILE IS HAVING EMPTY ENTRIES");
                }

            }

            /*
             * NOT VALIDATING AND NORMALIZING THE DOCUMENT
             */

            dbf.setValidating(false);
            // Merges adjacent text nodes, so getTextContent on name, value, key and data-type
            // elements returns one joined string.
            doc.normalize();

            /*
             * GETTING ALL THE KEYSPACES AVAILABLE IN DATABASE SPECIFIED CHECK IF THE
             * ALREADY DEFINED KEYSPACES OR CHANGE OTHER THAN THAT SUCH AS TABLE
             * ALTERATION
             */

            List<KeyspaceMetadata> keyspaceMetaData = CassandraSchemaHolder.schemaHolder.getKeyspaceMetadata();
            Element rootNode = doc.getDocumentElement();
            // Any other root is not walked at all. isEmptyDoc then stays false, so the document
            // goes to CassandraCreation as it was parsed.
            if(rootNode.getAttribute("name").equals("cassandra"))
            {
                LoggerUtil.cassandraLogger.log(Level.SEVERE, rootNode.toString());
                CassandraSchemaManager.setSchemaProps(rootNode);
                // Live child list of the root. A database removed below shrinks it, which is why i
                // steps back after a removal.
                NodeList nodes = rootNode.getChildNodes();
                int nodesize = nodes.getLength();
                // nodesize is read once, so after removals i can pass the end of the shrunken
                // list. item then returns null, which the null check below skips.
                for (int i = 0; i < nodesize; i++) {
                    Node node = nodes.item(i);
                    if (node !=null && node.getNodeName().equals("database")) {
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Boolean replicationPresent = false;
                            // Stays null unless the keyspace already exists in the metadata
                            // snapshot. While it is null every table in this database is treated
                            // as new and kept in the document.
                            KeyspaceMetadata singledbData = null;
                            Element database = (Element) node;
                            String keyspaceName = database.getAttribute("name");
                            /**
                             * maps the keyspace to a common session when one is configured
                             */
                            String commonSession = database.getAttribute("commonsession");
                            // getAttribute returns an empty string for a missing attribute, so the
                            // length test is what decides whether a mapping is set.
                            if(commonSession!=null && commonSession.length()>0)
                            {
                                AccessWrapper.setCommonSessionMapping(keyspaceName, commonSession);
                            }
                            // Live list of the database's children. Removing a table or index
                            // element shifts later siblings down, hence the j-- after each
                            // removal.
                            NodeList keyspaceCreationItems = node.getChildNodes();

                            /*
                             * CHECK IF REPLICATION FILE IS PRESENT OR NOT IF IT DOES
                             * NOT IS PRESENT CHECK IF THE REPLICATION DETAILS ARE
                             * PRESENT
                             */

                            if (replicationXML == null) {
                                // Without a replication file, a database lacking a replication
                                // child fails the whole run with a ParsingException.
                                for (int j = 0; j < keyspaceCreationItems.getLength(); j++) {
                                    Node item = keyspaceCreationItems.item(j);
                                    if (item.getNodeName().equals("database-replication-attributes")) {
                                        replicationPresent = true;
                                        break;
                                    }

                                }
                                if (!replicationPresent)
                                {
                                    throw new ParsingException(
                                        "NO REPLICATION ATTRIBUTES PRESENT FOR DATABASE " + keyspaceName);
                                }

                            }
                            // Children are handled in document order. The keyspace step runs at
                            // the replication child, so a table listed before that child sees
                            // singledbData as null and is never pruned as existing.
                            for (int j = 0; j < keyspaceCreationItems.getLength(); j++) {
                                Node item = keyspaceCreationItems.item(j);
                                // Reset for every child, so the existence check is repeated
                                // wherever a replication child appears.
                                Boolean keyspacePresent = false;
                                /*
                                 * CHECK IF THE KEYSPACE IS ALREADY PRESENT IF PRESENT SKIPS
                                 * THE CREATION OF THE KEYSPACE
                                 */
                                if (replicationXML == null) {
                                    // In this branch the keyspace lookup runs only at the
                                    // replication child. The first case-insensitive name match
                                    // against the metadata snapshot supplies singledbData.
                                    if (item.getNodeName().equals("database-replication-attributes")) {
                                        if (keyspaceMetaData != null) {
                                            for (KeyspaceMetadata keyspaceData : keyspaceMetaData) {
                                                if (keyspaceData.getName().equalsIgnoreCase(keyspaceName)) {
                                                    singledbData = keyspaceData;
                                                    keyspacePresent = true;
                                                    break;
                                                }
                                            }
                                            if (!keyspacePresent) {

                                                // With schema creation disabled no CREATE is sent,
                                                // but the keyspace name is still registered and its
                                                // tables are still parsed.
                                                if (!CassandraConstants.getDisableSchemaCreation()) {
                                                    createKeyspaces(session, (Element) item, keyspaceName);
                                                }
                                            }
                                            // Registration happens only inside the non-null
                                            // metadata branch, so a null snapshot leaves the
                                            // keyspace unregistered.
                                            CassandraSchemaHolder.schemaHolder.setKeyspaces(keyspaceName);
                                        }

                                    }

                                } else {
                                    // The keyspace step is skipped for any name already in the
                                    // holder's keyspace list. In that case singledbData stays null
                                    // and no table of this database is treated as existing. The
                                    // registration below adds the name through setKeyspaces.
                                    if (!CassandraSchemaHolder.getKeyspaces().contains(keyspaceName)) {
                                        int replicationNodesLength = list_replication.getLength();
                                        boolean replicationAttributesPresent = false;
                                        // The first element whose name attribute matches
                                        // keyspaceName, ignoring case, is used, and the break
                                        // after registration ends the search.
                                        for (int k = 0; k < replicationNodesLength; k++) {
                                            Node replicationNode = list_replication.item(k);
                                            if (replicationNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element replicationElement = (Element) replicationNode;
                                                if (replicationElement.getAttribute("name")
                                                    .equalsIgnoreCase(keyspaceName)) {
                                                    replicationAttributesPresent = true;
                                                    // Unlike the other branch, a null metadata snapshot
                                                    // does not stop creation here. It only leaves
                                                    // keyspacePresent false, so createKeyspaces is
                                                    // called.
                                                    if (keyspaceMetaData != null) {
                                                        for (KeyspaceMetadata keyspaceData : keyspaceMetaData) {
                                                            if (keyspaceData.getName().equalsIgnoreCase(keyspaceName)) {
                                                                singledbData = keyspaceData;
                                                                keyspacePresent = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (!keyspacePresent) {
                                                        if (!CassandraConstants.getDisableSchemaCreation()) {
                                                            createKeyspaces(session, replicationElement, keyspaceName);
                                                        }
                                                    }
                                                    CassandraSchemaHolder.schemaHolder.setKeyspaces(keyspaceName);
                                                    break;

                                                }

                                            }

                                        }
                                        // A database with no matching entry in the replication
                                        // file stops the whole run. This is raised while its first
                                        // child is handled, before any table is parsed.
                                        if (!replicationAttributesPresent) {
                                            throw new ParsingException(
                                                "REPLICATION FILE DOES NOT HAVE AN ENTRY FOR ==>" + keyspaceName);
                                        }
                                    }

                                }
                                if (item.getNodeName().equals("table")) {

                                    /*
                                     * IF THE TABLES AND ALL THE DETAILS OF TABLES IS
                                     * ALREADY EXIST IN MACHINE AND THERE IS NO CHANGE IN
                                     * THE SCHEMA SKIP THE CREATION
                                     */
                                    Boolean isNewTable = true;
                                    // tableElement still holds its children after the removal
                                    // below, so parsing continues on the detached node.
                                    Element tableElement = (Element) item;
                                    String tableName = tableElement.getAttribute("name");
                                    if (singledbData != null) {
                                        Collection<TableMetadata> tables = singledbData.getTables();
                                        for (TableMetadata singleTableData : tables) {
                                            if (singleTableData.getName().equalsIgnoreCase(tableName)) {
                                                // Drops a table that already exists in the keyspace
                                                // from the DOM, so the document serialized at the
                                                // end only holds new tables. Its schema object is
                                                // still registered below, so the holder describes
                                                // every table in the file. j steps back so the
                                                // next sibling, now at j, is not skipped.
                                                item.getParentNode().removeChild(item);
                                                j--;
                                                isNewTable = false;
                                            }
                                        }

                                    }
                                    // Only a table that matched no existing table of the keyspace
                                    // is logged as new.
                                    if (isNewTable)
                                    {
                                        LoggerUtil.cassandraLogger.log(Level.SEVERE, "NEW TABLES TO BE ADDED " + tableName);
                                    }
                                    // A fresh schema object is built for every table on every
                                    // call. It is passed to setSchema before its columns are
                                    // filled, and the calls below fill it through the same
                                    // reference.
                                    CassandraSchema tableSchema = new CassandraSchema(keyspaceName, tableName);
                                    CassandraSchemaHolder.setSchema(keyspaceName, tableName, tableSchema);
                                    if (tableElement.hasAttribute("conditionRequired")) {
                                        // Boolean.valueOf yields true only for "true" in any case.
                                        // Every other text, including a typo, yields false.
                                        Boolean conditionRequired = Boolean
                                            .valueOf(tableElement.getAttribute("conditionRequired"));
                                        tableSchema.setConditionRequired(conditionRequired);
                                    }
                                    if (tableElement.hasAttribute("backupUpdates")) {
                                        Boolean backupUpdates = Boolean
                                            .valueOf(tableElement.getAttribute("backupUpdates"));
                                        tableSchema.setBackUpRequired(backupUpdates);
                                    }
                                    if (tableElement.hasAttribute("useCommonSpaceCluster")) {
                                        Boolean useCommonSpaceCluster = Boolean
                                            .valueOf(tableElement.getAttribute("useCommonSpaceCluster"));
                                        tableSchema.setCommonSpaceClusterName(useCommonSpaceCluster);
                                    }
                                    if (tableElement.hasAttribute("maxSelectLimit")) {
                                        // A non-numeric maxSelectLimit throws
                                        // NumberFormatException, which ends the run and leaves
                                        // later tables and databases unprocessed.
                                        int maxSelectLimit = Integer
                                            .valueOf(tableElement.getAttribute("maxSelectLimit"));
                                        tableSchema.setMaxSelectLimit(maxSelectLimit);
                                    }
                                    NodeList tableNodes = item.getChildNodes();

                                    // Set once a primary-key element is found in any columns block
                                    // of this table, and checked at the end of each columns block.
                                    Boolean hasPrimaryKey = false;
                                    for (int k = 0; k < tableNodes.getLength(); k++) {

                                        Node columnNodes = tableNodes.item(k);
                                        if (columnNodes.getNodeName().equals("columns")) {
                                            NodeList columnParts = columnNodes.getChildNodes();

                                            for (int m = 0; m < columnParts.getLength(); m++) {
                                                Node column = columnParts.item(m);
                                                if (column.getNodeType() == Node.ELEMENT_NODE) {
                                                    Element columnNode = (Element) column;
                                                    if (columnNode.getNodeName().equals("column")) {
                                                        JSONObject columnObject = new JSONObject();
                                                        // Column names and types are stored lowercased.
                                                        // Given name="UserId" with data-type TEXT, the
                                                        // object is {"name":"userid","type":"text"}. Without
                                                        // a data-type child only the name is stored.
                                                        String columnName = columnNode.getAttribute("name")
                                                            .toLowerCase();
                                                        columnObject.put("name", columnName);
                                                        NodeList columnChilds = columnNode.getChildNodes();
                                                        for (int c = 0; c < columnChilds.getLength(); c++) {
                                                            if (column.getNodeType() == Node.ELEMENT_NODE) {
                                                                Node columnTypeNode = columnChilds.item(c);
                                                                if (columnTypeNode.getNodeName().equals("data-type")) {
                                                                    columnObject.put("type",
                                                                        columnTypeNode.getTextContent().toLowerCase());

                                                                }
                                                            }
                                                        }
                                                        tableSchema.insertNewColumn(columnObject);
                                                        if (columnNode.hasAttribute("check")) {
                                                            Boolean checkValue = Boolean
                                                                .valueOf(columnNode.getAttribute("check"));
                                                            // A column marked check="true" is registered as a
                                                            // check column. When idSplitter is given, idPosition
                                                            // must also be an integer, otherwise Integer.valueOf
                                                            // throws NumberFormatException.
                                                            if (checkValue) {
                                                                if (columnNode.hasAttribute("idSplitter")) {
                                                                    String idSplitter = columnNode
                                                                        .getAttribute("idSplitter");
                                                                    int idPosition = Integer
                                                                        .valueOf(columnNode.getAttribute("idPosition"));
                                                                    tableSchema.setCheckColumnAttributes(columnName,
                                                                        idSplitter, idPosition);
                                                                } else {
                                                                    tableSchema.setCheckColumnAttributes(columnName);
                                                                }

                                                            }
                                                        }

                                                    } else if (columnNode.getNodeName().equals("primary-key")) {
                                                        // Each element child of primary-key is a key group.
                                                        // Its element children are read as key names, and
                                                        // only the group tags row-keys and column-keys are
                                                        // used.
                                                        hasPrimaryKey = true;
                                                        NodeList keyNodes = columnNode.getChildNodes();

                                                        for (int keys = 0; keys < keyNodes.getLength(); keys++) {
                                                            Node keyNode = keyNodes.item(keys);
                                                            if (keyNode.getNodeType() == Node.ELEMENT_NODE) {

                                                                NodeList partitionKeys = keyNode.getChildNodes();

                                                                for (int rowKey = 0; rowKey <= partitionKeys
                                                                    .getLength(); rowKey++) {

                                                                    Node key = partitionKeys.item(rowKey);
                                                                    // item returns null for an index past the last
                                                                    // child, which the null check covers.
                                                                    if (key != null && key.getNodeType() == Node.ELEMENT_NODE) {
                                                                        // Given row-keys holding Id and column-keys holding
                                                                        // Ts, the calls are insertRowKey("id") and
                                                                        // insertColumnKey("ts"), in document order.
                                                                        if (keyNode.getNodeName().equals("row-keys")) {
                                                                            tableSchema.insertRowKey(key
                                                                                .getTextContent().toLowerCase());
                                                                        } else if (keyNode.getNodeName()
                                                                            .equals("column-keys")) {
                                                                            tableSchema.insertColumnKey(
                                                                                key.getTextContent().toLowerCase());
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        }

                                                    }
                                                }

                                            }

                                            // A columns block without a primary-key element fails
                                            // the whole run for this table.
                                            if (!hasPrimaryKey) {
                                                throw new ParsingException(
                                                    "CANNOT DEFINE A TABLE WITHOUT A PRIMARY KEY. TABLE NAME ==>"
                                                        + tableName);
                                            }
                                        } else if (columnNodes.getNodeName().equals("order-by")) {
                                            // Each element child of order-by is one constraint
                                            // that needs a key and an order child. If either is
                                            // repeated, the last one wins. Unlike column names,
                                            // these values are passed without lowercasing.
                                            NodeList orderConfigs = columnNodes.getChildNodes();
                                            for (int configItem = 0; configItem < orderConfigs.getLength(); configItem++) {
                                                Node config = orderConfigs.item(configItem);
                                                if (config.getNodeType() == Node.ELEMENT_NODE) {
                                                    Element configElement = (Element) config;
                                                    NodeList keysList = configElement.getChildNodes();
                                                    String orderType = null;
                                                    String keyValue = null;
                                                    for (int keyItem = 0; keyItem < keysList.getLength(); keyItem++) {
                                                        Node keyNode = keysList.item(keyItem);
                                                        if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
                                                            if (keyNode.getNodeName().equals("key")) {
                                                                keyValue = keyNode.getTextContent();
                                                            } else if (keyNode.getNodeName().equals("order")) {
                                                                orderType = keyNode.getTextContent();

                                                            }
                                                        }

                                                    }
                                                    // A constraint missing its key or its order aborts
                                                    // the run, and the message gives both values so the
                                                    // missing one shows as null.
                                                    if (keyValue == null || orderType == null) {
                                                        throw new ParsingException("ERROR FOR TABLE ===>" + tableName
                                                            + "ERROR IN ORDER BY NODE . KEY VALUE==>" + keyValue
                                                            + " ORDER TYPE===>" + orderType);
                                                    }
                                                    // Given key ts and order DESC, the call is
                                                    // setOrderByConstraints("ts", "DESC").
                                                    tableSchema.setOrderByConstraints(keyValue, orderType);
                                                }

                                            }

                                        }

                                    }

                                }
                                /*
                                 * FORMATING INDEX DETAILS FROM THE PARSED DOCUMENT
                                 */
                                if (item.getNodeName().equals("index")) {
                                    Element indexItem = (Element) item;
                                    String indexname = indexItem.getAttribute("name");
                                    // With index idx_email, keyspace ks, table users and column
                                    // email, the full statement built below is "CREATE INDEX
                                    // idx_email ON ks.users(email);".
                                    String indexStatement = "CREATE INDEX " + indexname + " ON ";
                                    NodeList tableNodes = item.getChildNodes();
                                    for (int k = 0; k < tableNodes.getLength(); k++) {
                                        Node tableNode = tableNodes.item(k);
                                        if (tableNode.getNodeName().equals("table")) {
                                            Element tableNodeElement = (Element) tableNode;
                                            String tableName = tableNodeElement.getAttribute("name");
                                            // The column name is the trimmed text of the table
                                            // child of the index element.
                                            String columnName = tableNode.getTextContent().trim();

                                            // Reads the schema object registered by the table
                                            // step, so an index needs its table to have been
                                            // registered first.
                                            CassandraSchema schemaObject = CassandraSchemaHolder
                                                .getSchemaObject(keyspaceName, tableName);
                                            schemaObject.setIndex(indexname, columnName);
                                            String index = indexStatement + keyspaceName + "." + tableName + "("
                                                + columnName + ");";
                                            try {

                                                // On success the index element is removed, so the
                                                // serialized document does not create it again. With
                                                // no session or with creation disabled, the element
                                                // stays in the document.
                                                if (session != null) {
                                                    if (!CassandraConstants.getDisableSchemaCreation()) {
                                                        session.execute(index);
                                                        LoggerUtil.cassandraLogger.log(Level.SEVERE, "NEW INDEX TO BE ADDED");
                                                        item.getParentNode().removeChild(item);
                                                        j--;
                                                    }
                                                }

                                            } catch (InvalidQueryException e) {

                                                // An index already present is recognized only by
                                                // these two exact messages, and is then pruned like
                                                // a created one. Any other InvalidQueryException
                                                // leaves the element in the document.
                                                if (e.getMessage().equals("Index already exists")
                                                    || e.getMessage().equals("Index " + indexname + " already exists")) {
                                                    item.getParentNode().removeChild(item);
                                                    j--;

                                                }
                                            } catch (NullPointerException n) {
                                                
                                                // The failure is logged and parsing goes on with the
                                                // next child.
                                                LoggerUtil.cassandraLogger.log(Level.SEVERE, "TABLE " + tableName + " not configured when trying to create index\n"+LoggerUtil.getStackTrace(n));
                                            }
                                        }

                                    }

                                }
                            }

                        }
                        // After its children are handled, a database whose remaining elements are
                        // only replication attributes is removed from the document, since it has
                        // nothing left to create. i steps back so the next sibling is not skipped.
                        if (removeEmptyNodes(node)) {
                            i--;
                        }

                    }
                }

                // Once every database is handled, the root is removed from the document if it has
                // no element child left besides replication attributes. isEmptyDoc then skips the
                // hand-off below.
                isEmptyDoc = removeEmptyNodes(rootNode);
              }
            LoggerUtil.cassandraLogger.log(Level.SEVERE, "CREATION " );
            if (!isEmptyDoc) {
                if (session != null) {
                    if (!CassandraConstants.getDisableSchemaCreation()) {
                    // The pruned document is written out as indented UTF-8 XML into a string. Its
                    // bytes are then wrapped as a stream, the form CassandraCreation reads.
                    Transformer tf = TransformerFactory.newInstance().newTransformer();
                        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                        tf.setOutputProperty(OutputKeys.INDENT, "yes");
                        Writer out = new StringWriter();
                        tf.transform(new DOMSource(doc), new StreamResult(out));
                        InputStream is = new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
                        CassandraCreation.cassandraSchemaCreation(session, is);
                        // Reached only with a session, creation enabled and a non-empty document,
                        // and only if the hand-off returns normally.
                        cassandraSchemaCreated = true;
                    }
                }
            }

        } catch (Exception e) {
            // Every exception caught here is only logged, so the caller sees false and nothing is
            // rethrown. Work already done before the failure stays in place.
            LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e));
        }
        return cassandraSchemaCreated;
    }

    /**
     * Removes the node from its parent when it has no element children other
     * than replication attributes.
     *
     * @param node the node
     * @return true if the node was removed
     */
    public static Boolean removeEmptyNodes(Node node) {

        // Only element children count. Text and comment nodes are ignored, so a node with no
        // elements at all is also treated as empty.
        NodeList remainingNodes = node.getChildNodes();
        Boolean isEmptyNode = true;

        // Stops at the first element that is not a replication child. Given a database holding
        // only whitespace and a replication child, the loop finds no other element and the node is
        // removed.
        for (int temp = 0; temp < remainingNodes.getLength(); temp++) {

            Node tempNode = remainingNodes.item(temp);
            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
                if (tempNode.getNodeName().equals("database-replication-attributes")) {
                    continue;
                } else {
                    isEmptyNode = false;
                    break;
                }

            }
        }
        if (isEmptyNode) {
            // The node must have a parent. For the root element that parent is the Document, so
            // removing it leaves the document without a root.
            node.getParentNode().removeChild(node);
        }
        return isEmptyNode;

    }
}
