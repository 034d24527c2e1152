/*
 * Persists test run events as rows of one database table reached through JDBC DriverManager, and
 * reads the rows of one run back as events. Each store call opens its own connection, tries to
 * create the table, inserts one row and closes the connection. Columns follow the sorted keys of
 * propertyTypeMap, which both insertRow's parameter binding and makeQuestionMarks use, so the SQL
 * text and the bound values line up. The create and insert SQL come from methods that throw here,
 * so a subclass must supply them. store is synchronized on the instance, so concurrent stores on
 * one object run one after another.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;

@Metadata(
        description = "SQL store",
        virtual = true,
        root = CONFIGURATION)
public class SQLStore extends Store {
    private static final Logger LOG = LoggerFactory.getLogger(DerbySQLStore.class);
    /**
     * The where clause puts this name in double quotes, a quoted SQL identifier, so the column
     * must match it exactly, lowercase included.
     */
    private static final String RUN_ID_FIELD = "run_id";

    @Property(description = "connection URL, e.g. jdbc:mysql://localhost/test or jdbc:derby:memory:test or jdbc:db2://sysmvs1.stl.ibm.com:5021/san_jose or jdbc:oracle:thin:@//localhost:1521/orcl")
    private String url;

    @Property(description = "Username")
    private String username;

    @Property(description = "Password", password = true)
    private String password;

    @Property(description = "Tablename")
    private String tablename;

    /**
     * Keys are event property names used as column names; insertRow accepts only the values "int",
     * "timestamp" and anything starting with "varchar", such as "varchar(255)".
     */
    @Property(description = "Property to type map. Contains event property as key (e.g. startTime) and type as value (e.g. DATE)")
    private Map<String, String> propertyTypeMap;

    public SQLStore() {
    }

    public SQLStore(String url, String username, String password, String tablename) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.tablename = tablename;
    }

    /**
     * stores the passed event into a DB table.
     */
    @Override
    synchronized public void store(Event testRunEvent) throws SQLException {
        Connection connection = null;
        try {
            // Auto-commit is switched on in createConnection, so the insert commits without an
            // explicit commit call.
            connection = createConnection();
            // Runs on every store; any failure of the create statement is ignored, so a real
            // problem only surfaces when the insert fails.
            createTableIfItDoesNotExist(connection);
            insertRow(connection, testRunEvent);
        } finally {
            closeConnection(connection);
        }
    }


    @Override
    public List<Event> getEventsOfRun(TestRunId runId) {
        Connection connection = null;
        try {
            connection = createConnection();
            // A failed connection or query reaches the caller, wrapped in RuntimeException.
            return queryEventsForTestRun(connection, runId);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to get events for test run " + runId, e);
        } finally {
            // Runs after the return value is computed, and also on failure.
            closeConnection(connection);
        }
    }

    /**
     * JDBC column indexes start at 1, hence the loop from 1 to the count; the TreeSet sorts the
     * names and merges duplicates.
     */
    private Set<String> getColumnNames(ResultSet rs) throws SQLException {
        Set<String> columnNames = new TreeSet<String>();

        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columnNames.add(meta.getColumnName(i));
        }
        return columnNames;
    }


    /**
     * Each matching row becomes an Event whose properties map every column name, as the driver
     * reports it, to that row's value.
     */
    private List<Event> queryEventsForTestRun(Connection connection, TestRunId runId) {
        LOG.info("Searching for events for run {}", runId);
        List<Event> events = new LinkedList<Event>();
        PreparedStatement statement = null;

        try {
            // With tablename "events" this gives: select * from events where "run_id" = ? and the
            // run id is bound as the parameter.
            String query = "select * from " + tablename + " where \"" + RUN_ID_FIELD + "\" = ?";
            LOG.info("Query is: {}", query);

            statement = connection.prepareStatement(query);
            statement.setString(1, runId.toString());

            ResultSet rs = statement.executeQuery();
            Set<String> columnNames = getColumnNames(rs);
            LOG.info("Creating events with keys: {}", columnNames);
            while (rs.next()) {
                Map<String, Object> properties = new TreeMap<String, Object>();
                for (String columnName : columnNames) {
                    properties.put(columnName, rs.getObject(columnName));
                }
                // The TreeMap keys are case-sensitive, so a column reported as TYPE does not count
                // and "type" is still added with the value "event".
                if (!properties.containsKey("type")) properties.put("type", "event");
                LOG.info("Have event: " + properties);
                events.add(new Event(properties));
            }
        } catch (SQLException e) {
            // The error is logged and passed on, so no partial list is returned.
            LOG.info("Could not retrieve events from table: {}", e.getMessage());
            closeStatement(statement);
            throw new RuntimeException("Could not retrieve events for test run " + runId, e);
        }

        return events;
    }


    private void createTableIfItDoesNotExist(Connection connection) {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(createTableDefinitionString());
            statement.executeUpdate();
        } catch (SQLException e) {
            //table already exists
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Binds one parameter per ordered key, starting at index 1; each branch advances i exactly
     * once, so parameter positions match the sorted key order.
     */
    private void insertRow(Connection connection, Event enrichedEvent) {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(createInsertIntoTableString(enrichedEvent));
            int i = 1;
            for (String key : getOrderedKeys()) {
                // A key mapped to null gives a null type, and the equals call below then throws
                // NullPointerException.
                String type = getPropertyTypeMap().get(key);
                Object plainColumnValue = enrichedEvent.get(key);

                // An int value must be an Integer object, otherwise the cast throws
                // ClassCastException.
                if (type.equals("int")) {
                    if (plainColumnValue != null) {
                        statement.setInt(i++, (Integer) plainColumnValue);
                    } else {
                        statement.setNull(i++, Types.INTEGER);
                    }
                } else if (type.startsWith("varchar")) {
                    if (plainColumnValue != null) {
                        // Any non-null value is stored through its toString.
                        statement.setString(i++, plainColumnValue.toString());
                    } else {
                        statement.setNull(i++, Types.VARCHAR);
                    }
                } else if (type.equals("timestamp")) {
                    if (plainColumnValue != null) {
                        // The value must be a Number of epoch milliseconds; 0 becomes 1970-01-01
                        // 00:00:00 UTC.
                        statement.setTimestamp(i++, new Timestamp(((Number) plainColumnValue).longValue()));
                    } else {
                        statement.setNull(i++, Types.TIMESTAMP);
                    }
                } else {
                    // An unknown type aborts before anything is executed.
                    throw new RuntimeException("Can't build insert row query for type: " + type);
                }
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            // Insert failures are passed on, so store does not return normally.
            throw new RuntimeException("Could not insert event into table " + tablename, e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The returned SQL needs one placeholder per ordered key, because insertRow binds exactly that
     * many.
     */
    public String createInsertIntoTableString(Event event) {
        throw new RuntimeException("The createInsertIntoTableString method MUST be overridden in subclasses");
    }

    public String columnDefinitionsAsString() {
        throw new RuntimeException("The method columnDefinitionsAsString MUST be overridden in sub class");
    }

    /**
     * Keys a, b, c give "?, ?, ?, " and trimming the last two characters leaves "?, ?, ?"; an
     * empty map gives "".
     */
    public String makeQuestionMarks() {
        StringBuilder sb = new StringBuilder();
        if (!getPropertyTypeMap().keySet().isEmpty()) {
            for (int i = 0; i < getOrderedKeys().size(); i++) {
                sb.append("?, ");
            }
        }
        String columnValues = sb.toString();
        if (columnValues.length() > 2) {
            columnValues = columnValues.substring(0, columnValues.length() - 2);
        }
        return columnValues;
    }

    /**
     * Nothing separates the table name from the subclass text, so that text must start with its
     * own space or parenthesis.
     */
    private String createTableDefinitionString() {
        return "create table " + getTablename() + createColumnDefinitionsAsString();
    }

    public String createColumnDefinitionsAsString() {
        throw new RuntimeException("The method createColumnDefinitionsAsString MUST be overridden in a subtype");
    }

    private Connection createConnection() throws SQLException {
        // DriverManager picks the driver from the URL prefix.
        Connection connection = DriverManager.getConnection(getUrl(), getUsername(), getPassword());
        connection.setAutoCommit(true);
        return connection;
    }


    /**
     * Close failures are printed, not thrown, so they do not replace the result or the exception
     * of the caller.
     */
    private void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    private void closeStatement(PreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new list on every call, in natural String order: run_id, startTime, type gives
     * [run_id, startTime, type].
     */
    public List<String> getOrderedKeys() {
        List<String> orderedKeys = new ArrayList<String>();
        orderedKeys.addAll(getPropertyTypeMap().keySet());
        Collections.sort(orderedKeys);
        return orderedKeys;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * A null map makes getOrderedKeys and makeQuestionMarks throw NullPointerException.
     */
    public Map<String, String> getPropertyTypeMap() {
        return propertyTypeMap;
    }

    public void setPropertyTypeMap(Map<String, String> propertyTypeMap) {
        this.propertyTypeMap = propertyTypeMap;
    }
}
