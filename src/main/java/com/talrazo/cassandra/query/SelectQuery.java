/*
 * Builds a Cassandra SELECT statement with the DataStax QueryBuilder from state gathered by the
 * add and set methods: columns, WRITETIME and TTL selectors, comparison and IN conditions,
 * ordering, limit, filtering, fetch size, paging state and consistency. Nothing is rendered while
 * that state is gathered. getQueryStatement and getQueryString each call constructQuery, which
 * turns the current state into a fresh statement and stores its CQL text, so every add or set must
 * come before the getter it should affect. Condition values are also recorded in the
 * QueryAttributes returned by getQueryAttributes.
 */
package com.talrazo.cassandra.query;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PagingState;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.Clause;
import com.datastax.driver.core.querybuilder.Ordering;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * One instance holds one query, and its condition, column and ordering lists only grow, so adding
 * the same condition twice renders it twice.
 */
public class SelectQuery implements CQuery
{

    /**
     * Kept in call order, which becomes the order of the ORDER BY terms.
     */
    private List<Ordering> orderByConstraint = new ArrayList<Ordering>();

    /**
     * Last statement built by constructQuery, overwritten by each call to either getter.
     */
    private Statement statement;
    /**
     * Set only inside constructQuery, so it stays null until a getter has run.
     */
    private String queryString;
    private String keySpaceName;
    private String tableName;

    private boolean allowFiltering = false;
    /**
     * Zero or less leaves the driver's fetch size untouched. A positive value is set on the built
     * statement.
     */
    private int maximumFetchSize=0;
    /**
     * Must be text produced by the driver's PagingState.toString, because constructQuery parses it
     * with PagingState.fromString.
     */
    private String pagingState;
    /**
     * Set true by setPagingState with a non-null value. The one-argument setMaximumFetchSize sets
     * it back to false, so call order between these setters matters.
     */
    private boolean paginatedQuery;
    /**
     * Names of columns given a non-empty IN list, with duplicates collapsed by the set.
     */
    private Set<String> inQueryCols;
    private boolean isInConditionUsed;
    
    public void setMaximumFetchSize(int maximumFetchSize){
        // Passes false for pagination, so calling this after setPagingState clears isPaginated
        // even though the paging state itself stays.
        setMaximumFetchSize(maximumFetchSize, false);
    }
    
    public void setMaximumFetchSize(int maximumFetchSize, boolean paginateResult){
        this.maximumFetchSize = maximumFetchSize;
        paginatedQuery = paginateResult;
    }


    /**
     * The global flag is unboxed from a Boolean here, and it is checked only at this call, not
     * again when the query is built.
     */
    public void allowFiltering() throws Exception{
      // filtering must be enabled globally
        if(!CassandraConstants.allowFiltering)
        throw new Exception("Allowfiltering has been Disabled.");
        this.allowFiltering=true;
    }
    /**
     * Starts at the global read consistency and is replaced by setConsistency.
     */
    private ConsistencyLevel consistency = CassandraConstants.defaultReadConsistency;

    /**
     * The maximum number of rows selected.
     */
    private int maxSelectLimit = CassandraConstants.maxSelectLimit;
    
    public void setLimit(int limit)
    {
        // A value of zero or less removes the LIMIT, because constructQuery adds one only when the
        // limit is positive.
        maxSelectLimit = limit;
    }
    
    /**
     * Returns the maxSelectLimit.
     *
     * @return the maxSelectLimit
     */
    public int getMaxSelectLimit()
    {
        return maxSelectLimit;
    }

    private ArrayList<String> distinctColumns = new ArrayList<>();

    /**
     * Set Distinct columns to the Query
     * @param distinctColumns ArrayList
     */
    public void setDistinctColumns(ArrayList<String> distinctColumns)
    {
        // Takes the caller's list itself, not a copy. It has effect only when explicit columns
        // were added, since otherwise constructQuery selects all columns.
        this.distinctColumns = distinctColumns;
    }

    /**
     * The where conditions of the query
     */
    private ArrayList<Clause> listOfClauses = new ArrayList<Clause>();

    /**
     * The in clauses of the query
     */
    private ArrayList<Clause> inClauses = new ArrayList<Clause>();

    /**
     * The selected columns
     */
    private ArrayList<String> listOfColumns = new ArrayList<String>();

    /**
     * The where condition values.
     */
    private QueryAttributes whereClauses = new QueryAttributes();

    /**
     * Columns per function type. The sets drop duplicates and do not keep insertion order.
     */
    private HashMap<FunctionTypes, Set<String>> listOfFunctionColumns = new HashMap<FunctionTypes, Set<String>>();
    /**
     * To set the Function types.
     */
    public enum FunctionTypes
    {
        WRITETIME,
        TTL
    };
    
    @Override
    public QueryAttributes getQueryAttributes(){
        // Holds the name and value of every condition added, with IN lists stored as comma-joined
        // text.
        return whereClauses;
    }

    /**
     * To set the Condition Constants types.
     */
    public enum ComparisonConstants
    {
        GREATER_THAN,
        LESSER_THAN,
        EQUAL_TO,
        LESSER_THAN_OR_EQUAL_TO,
        GREATER_THAN_OR_EQUAL_TO
    };

    /**
     * To set the Order By types.
     */
    public enum OrderByConstraints
    {
        ASC,
        DESC
    };

    /**
     *
     * @param keyspaceName
     * @param tableName
     */
    public SelectQuery(String keyspaceName, String tableName)
    {
        keySpaceName = keyspaceName;
        this.tableName = tableName;
        inQueryCols=new HashSet<>();
        isInConditionUsed=false;
        try
        {
            // The schema's per-table limit replaces the global default only when it is positive.
            // Any failure is logged and the global default stays in place.
            CassandraSchema schemaObject = CassandraSchemaHolder.getSchemaObject(keySpaceName, tableName);
            if (schemaObject.getMaxSelectLimit() > 0)
            {
                maxSelectLimit = schemaObject.getMaxSelectLimit();
            }
        }
        catch (Exception e)
        {
        	LoggerUtil.cassandraLogger.log(Level.SEVERE, "Exception in  setting maxSelectLimit from CassandraSchema", e);
        }
    }

    /**
     * Adds the condition.
     *
     * @param name
     * @param value
     * @param relation
     */
    public void addCondition(String name, Object value,
                             ComparisonConstants relation)
    {

        // The value is recorded before the relation is looked at, for every relation passed.
        whereClauses.set(name, value);
        Clause clause = null;
        // Each of the five relations maps to the matching QueryBuilder clause. These clauses are
        // later joined with AND in the WHERE part.
        if (ComparisonConstants.EQUAL_TO.equals(relation))
        {
            clause = QueryBuilder.eq(name,
                                     value);
        }
        else if (ComparisonConstants.GREATER_THAN.equals(relation))
        {
            clause = QueryBuilder.gt(name,
                                     value);
        }
        else if (ComparisonConstants.LESSER_THAN.equals(relation))
        {
            clause = QueryBuilder.lt(name,
                                     value);
        }
        else if (ComparisonConstants.LESSER_THAN_OR_EQUAL_TO.equals(relation))
        {
            clause = QueryBuilder.lte(name,
                                      value);
        }
        else if (ComparisonConstants.GREATER_THAN_OR_EQUAL_TO.equals(relation))
        {
            clause = QueryBuilder.gte(name,
                                      value);
        }

        listOfClauses.add(clause);
    }

    /**
     * Adds the select column.
     *
     * @param columnName
     */
    public void addSelectColumn(String columnName)
    {

        listOfColumns.add(columnName);
    }

    /**
     * Adds the select columns.
     *
     * @param columnNames
     */
    public void addSelectColumns(List<String> columnNames)
    {

        listOfColumns.addAll(columnNames);
    }

    /**
     * Adds the order by.
     *
     * @param columnName
     * @param orderBy
     */
    public void addOrderBy(String columnName, OrderByConstraints orderBy)
    {

        if (orderBy == OrderByConstraints.ASC)
        {
            orderByConstraint.add(QueryBuilder.asc(columnName));
        }
        else
        {

            orderByConstraint.add(QueryBuilder.desc(columnName));
        }

    }
    
    /**
     * @param name
     * @param values To add column values to be queried by IN clause
     */
    public void addInClause(String name, Object... values)
    {  
        // The column is recorded as an IN column only when at least one value is given.
        if(values.length>0){
            inQueryCols.add(name);
            isInConditionUsed=true;
        }
        
        // Joins the values with commas, so values 1, 2, 3 give the text "1,2,3". The loop stops
        // one short of the end so the last value gets no trailing comma.
        String inClauseString ="";
        int i =0;
        for(;i<values.length-1;i++){
            inClauseString +=(values[i].toString()+",");
        }
        inClauseString +=values[i].toString();
        whereClauses.set(name, inClauseString);
        // Passes the values array itself. In constructQuery these clauses are added after all
        // comparison conditions.
        inClauses.add(QueryBuilder.in(name, values));
    }

    /**
     * @param columnNames 
     */
    public void addFunctionColumns(FunctionTypes functionType, String... columnNames)
    {
        addFunctionColumns(functionType, Arrays.asList(columnNames));
    }
    
    /**
     * @param columnNames input is value to be added to query
     */
    public void addFunctionColumns(FunctionTypes functionType, List<String> columnNames)
    {
        if(!listOfFunctionColumns.containsKey(functionType)){
            listOfFunctionColumns.put(functionType, new HashSet<>());
        }
        // Adding to a set, so the same column named twice under one type yields one selector.
        listOfFunctionColumns.get(functionType).addAll(columnNames);
    }
    
    /**
     * To handle the Function Types
     * @param select
     */
    private void selectFunctionType(Select.Selection select){
        // The map is a HashMap, so the order in which TTL and WRITETIME selectors appear in the
        // select list is not defined by this loop.
        for(FunctionTypes functionType : listOfFunctionColumns.keySet()){
            switch (functionType) {
                case TTL:
                    for(String column : listOfFunctionColumns.get(functionType)){
                        select.ttl(column);
                    }
                    break;
            case WRITETIME:
                for(String column : listOfFunctionColumns.get(functionType)){
                    select.writeTime(column);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Constructs the select.
     * @return the select statement
     */
    private Statement constructQuery()
    {
        Select.Selection select = QueryBuilder.select();
        Select.Builder builder = null;
        // Function selectors go in first, so they come before any plain column in the selected
        // list.
        selectFunctionType(select);
        // With no explicit columns the query selects all columns, and distinct columns are then
        // not used.
        if ((listOfColumns != null) && (listOfColumns.size() > 0))
        {
            // A distinct column is left out of the plain columns so it is not selected twice.
            // listOfColumns itself stays as it is, so every build gives the same statement.
            List<String> plainColumns = new ArrayList<String>(listOfColumns);
            // With columns [a, b, c] and distinct [b], b is selected first and marks the selection
            // DISTINCT, then a and c follow. remove drops only the first match of each distinct
            // name.
            for (String column : distinctColumns)
            {
                plainColumns.remove(column);
                select.column(column).distinct();
            }
            for (String column : plainColumns)
            {
                select.column(column);
            }
            builder = select;
        }
        else
        {
            builder = select.all();
        }

        // Keyspace and table are fixed here, and every later option is set on this Select.
        Select selectionStatement = builder.from(keySpaceName, tableName);

        if(allowFiltering){
            selectionStatement.allowFiltering();
        }
        if (maxSelectLimit > 0)
        {
            selectionStatement.limit(maxSelectLimit);
        }

        int orderBySize = orderByConstraint.size();
        if (orderByConstraint != null && orderBySize > 0)
        {

            // Copies the list into an array because orderBy takes varargs of Ordering.
            Ordering[] orderingSet = new Ordering[orderBySize];

            int i =0;

            for (Ordering clause : orderByConstraint)
            {

                orderingSet[i++] = clause;
            }

            selectionStatement.orderBy(orderingSet);

        }

        Select.Where whereAppended = null ;
        int clausesLength = listOfClauses.size();
        if (clausesLength == 1)
        {
            whereAppended = selectionStatement.where(listOfClauses.get(0));
        }
        else if (clausesLength > 1)
        {
            int i =0;
            for (Clause clause : listOfClauses)
            {
                if (i == 0)
                {
                    whereAppended = selectionStatement.where(clause);
                }
                else
                {
                    whereAppended.and(clause);
                }
            }
        }

        int i =0;
        // The first IN clause opens the WHERE part only when no comparison condition did.
        // Otherwise each IN clause is joined with AND.
        for (Clause inClause : inClauses)
        {
            if (whereAppended == null && i == 0)
            {
                whereAppended = selectionStatement.where(inClause);
            }
            else
            {
            whereAppended.and(inClause);
            }
        }
        // The statement returned is the WHERE node when conditions exist, else the bare Select, so
        // fetch size, paging state and consistency are set on the object that is handed back.
        RegularStatement renderedWhere = whereAppended == null ? selectionStatement : whereAppended;
        // Captured before fetch size, paging state and consistency are applied, since those
        // options are not part of the CQL text.
        queryString =  whereAppended == null ? selectionStatement.toString() : whereAppended.toString();
        
        if(maximumFetchSize>0){
            renderedWhere.setFetchSize(maximumFetchSize);
        }
        if( pagingState!=null ){
            // The driver checks a paging state against the statement it is used with, so the
            // rebuilt query must match the one that produced the state.
            renderedWhere.setPagingState(PagingState.fromString(pagingState));
        }
        renderedWhere.setConsistencyLevel(consistency);
        return renderedWhere;
    }
    
    /**
     * Gets the query String
     *
     */
    @Override
    public String getQueryString() throws Exception
    {
        // Builds the full statement only to refresh queryString, and also replaces the stored
        // statement as a side effect.
        statement = constructQuery();
        return queryString;
    }

    @Override
    public void setConsistency(Consistency consistency)
    {
        // Only the driver level is kept. It is applied the next time the statement is built.
        this.consistency = consistency.getConsistency();
    }

    /**
     * Gets the query statement.
     *
     * @return the query statement
     */
    @Override
    public Statement getQueryStatement(){
        // Rebuilt on every call, so each call returns a new statement that reflects the current
        // state.
        statement = constructQuery();
        return statement;
    }

    /**
     * Gets the keyspace name.
     *
     * @return the keyspace name
     */
    @Override
    public String getKeyspaceName(){
        return keySpaceName;
    }

    /**
     * Gets the table name.
     *
     * @return the table name
     */
    @Override
    public String getTableName(){
        return tableName;
    }

    public String getPagingState() {
        return pagingState;
    }

    public void setPagingState(String pagingState) {
        this.pagingState = pagingState;
        // A null paging state turns pagination off, and the fetch size set earlier is left as it
        // is.
        this.paginatedQuery = pagingState != null;
    }
    
    public boolean isPaginated(){
        return paginatedQuery;
    }

    /**
     * @return the inQueryCols
     */
    public Set<String> getInQueryColumns()
    {
        // Returns the live set, so changes made by the caller change this query's record.
        return inQueryCols;
    }

    /**
     * @return the isInConditionUsed
     */
    public boolean isInConditionUsed()
    {
        // True once any IN clause with values has been added, and never reset.
        return isInConditionUsed;
    }
}
