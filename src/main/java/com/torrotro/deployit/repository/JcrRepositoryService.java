/*
 * Provides configuration-item storage on a JCR repository: reading items by id, listing them
 * through queries, and applying changes. Every session operation goes through JcrTemplate with a
 * callback. Writes build a ChangeSet and run it through JcrChangeSetExecutor. Once execution
 * returns, a matching event is published through EventBusHolder, so a failed change publishes
 * nothing. Delete additionally passes a JcrReferentialIntegrityChecker dry run before the real
 * execution. The reuseNodeReaderContext flag decides whether reads let NodeReader use its default
 * context or a fresh NodeReaderContext.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.spi.event.CiCopiedEvent;
import com.torrotro.deployit.engine.spi.event.CiMovedEvent;
import com.torrotro.deployit.engine.spi.event.CiRenamedEvent;
import com.torrotro.deployit.engine.spi.event.CisCreatedEvent;
import com.torrotro.deployit.engine.spi.event.CisDeletedEvent;
import com.torrotro.deployit.engine.spi.event.CisUpdatedEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrQueryTemplate;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JcrRepositoryService implements RepositoryService {

    private final JcrTemplate jcrTemplate;
    private final PasswordEncrypter passwordEncrypter;
    private LicenseService licenseService;
    /**
     * Defaults to true. It is consulted by the read overloads without an explicit useCache, and by
     * the pre-change reads in delete, rename, move and copy.
     */
    private boolean reuseNodeReaderContext = true;

    @Autowired
    public JcrRepositoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        this.jcrTemplate = jcrTemplate;
        this.passwordEncrypter = passwordEncrypter;
        this.licenseService = licenseService;
    }

    @PostConstruct
    public void initializeLicenseValidator() {
        // Runs after injection, so licenseService is set when it receives this service.
        licenseService.initialize(this);
    }

    public boolean exists(final String id) {
        logger.debug("Checking whether node [{}] exists.", id);
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            public Boolean doInJcr(Session session) throws RepositoryException {
                // itemExists also returns true when the id maps to a property path, unlike the
                // nodeExists check used by reads.
                return session.itemExists(JcrPathHelper.getAbsolutePathFromId(id));
            }
        });
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return read(id, Integer.MAX_VALUE, null, reuseNodeReaderContext);
    }

    public <T extends ConfigurationItem> T read(String id, int depth) {
        return read(id, depth, null, reuseNodeReaderContext);
    }

    /**
     * This overload always reads with the cache, whatever reuseNodeReaderContext says.
     */
    public <T extends ConfigurationItem> T read(String id, WorkDir workDir) {
        return read(id, Integer.MAX_VALUE, workDir, true);
    }

    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        return read(id, Integer.MAX_VALUE, null, useCache);
    }

    public <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean useCache) {
        return read(id, Integer.MAX_VALUE, workDir, useCache);
    }

    public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache) {
        logger.debug("Reading node [{}] with depth {} and workdir {} (useCache={})", new Object[]{id, depth, workDir, useCache});
        // A null id is rejected here, before any session is opened.
        Preconditions.checkNotNull(id, "id is null");
        return _read(id, depth, workDir, useCache, true);
    }

    /**
     * With failOnMissing false, a missing node yields null instead of NotFoundException; delete
     * relies on this to skip ids that do not exist.
     */
    private <T extends ConfigurationItem> T _read(final String id, final int depth, final WorkDir workDir, final boolean useCache, final boolean failOnMissing) {
        return (T) jcrTemplate.execute(new JcrCallback<ConfigurationItem>() {
            public ConfigurationItem doInJcr(Session session) throws RepositoryException {
                String absolutePathFromId = JcrPathHelper.getAbsolutePathFromId(id);
                boolean exists = session.nodeExists(absolutePathFromId);
                if (failOnMissing && !exists) {
                    throw new NotFoundException("Repository entity [%s] not found", id);
                }
                if (!exists) {
                    return null;
                }

                Node node = session.getNode(absolutePathFromId);

                // When useCache is false, a new NodeReaderContext is passed, so nothing kept from
                // earlier reads is reused.
                if (useCache) {
                    return NodeReader.read(session, node, depth, workDir, passwordEncrypter);
                } else {
                    return NodeReader.read(session, node, depth, workDir, new NodeReaderContext(), passwordEncrypter);
                }
            }
        });
    }

    public List<ConfigurationItemData> list(SearchParameters parameters) {
        Preconditions.checkNotNull(parameters, "parameters is null");
        logger.debug("Listing node IDs with parameters {}.", parameters);
        QueryTemplate queryTemplate = new SearchQueryBuilder(parameters).createTemplate();
        return list(queryTemplate);
    }

    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
        Preconditions.checkNotNull(parameters, "parameters is null");
        logger.debug("Listing nodes with parameters {}.", parameters);
        QueryTemplate queryTemplate = new SearchQueryBuilder(parameters).createTemplate();
        return listEntities(queryTemplate);
    }


    public List<ConfigurationItemData> list(QueryTemplate queryTemplate) {
        Preconditions.checkNotNull(queryTemplate, "queryTemplate is null");
        logger.debug("Listing node IDs with JCR query template {}.", queryTemplate);
        // Depth 0 reads only each matched node itself, which is enough for id and type. The depth
        // is set on the caller's template and stays set afterwards.
        queryTemplate.setDepth(0);
        List<ConfigurationItem> entities = listEntities(queryTemplate);
        // Guava's Lists.transform returns a lazy view, so ConfigurationItemData objects are
        // created on each access rather than once.
        return Lists.transform(entities, new Function<ConfigurationItem, ConfigurationItemData>() {
            public ConfigurationItemData apply(ConfigurationItem input) {
                return new ConfigurationItemData(input.getId(), input.getType());
            }
        });
    }

    public <T extends ConfigurationItem> List<T> listEntities(final QueryTemplate queryTemplate) {
        Preconditions.checkNotNull(queryTemplate, "query is null");
        logger.debug("Listing nodes with JCR query template {}.", queryTemplate);
        return jcrTemplate.execute(new JcrCallback<List<T>>() {
            public List<T> doInJcr(Session session) throws RepositoryException {
                // Only JcrQueryTemplate instances work here, such as those from
                // getQueryTemplateFactory or SearchQueryBuilder; any other QueryTemplate causes a
                // ClassCastException.
                Query query = ((JcrQueryTemplate) queryTemplate).createQuery(session);
                QueryResult queryResult = query.execute();
                return getOrderedEntities(session, queryResult, queryTemplate.getDepth());
            }
        });
    }

    private <T extends ConfigurationItem> List<T> getOrderedEntities(Session session, QueryResult queryResult, int depth) throws RepositoryException {
        List<T> items = Lists.newArrayList();
        RowIterator iterator = queryResult.getRows();
        while (iterator.hasNext()) {
            Row row = iterator.nextRow();
            // The query must define a selector named "ci"; rows are read in the order the query
            // returns them.
            Node node = row.getNode("ci");
            T item = NodeReader.read(session, node, depth, null, passwordEncrypter);
            items.add(item);
        }
        return items;
    }


    public <T extends ConfigurationItem> void create(T... cis) {
        ChangeSet changeset = new ChangeSet();
        changeset.create(Lists.newArrayList(cis));
        execute(changeset);
        // Published only after execute returns, so a failed create produces no event.
        EventBusHolder.publish(new CisCreatedEvent(cis));
    }

    public <T extends ConfigurationItem> void update(T... cis) {
        ChangeSet changeset = new ChangeSet();
        changeset.update(Lists.newArrayList(cis));
        execute(changeset);
        // The event carries the changeset's update list rather than the raw argument array.
        EventBusHolder.publish(new CisUpdatedEvent(changeset.getUpdateCis()));
    }

    public <T extends ConfigurationItem> void createOrUpdate(T... cis) {
        ChangeSet changeSet = new ChangeSet();
        changeSet.createOrUpdate(Lists.newArrayList(cis));
        execute(changeSet);
        // Which items were actually created or updated is known only after execution, so both
        // lists are read from the changeset afterwards, and two events are always published.
        EventBusHolder.publish(new CisCreatedEvent(Lists.newArrayList(changeSet.getCreateOrUpdateActualCreatedCis())));
        EventBusHolder.publish(new CisUpdatedEvent(Lists.newArrayList(changeSet.getCreateOrUpdateActualUpdatedCis())));
    }

    public void delete(String... ids) {
        ChangeSet changeset = new ChangeSet();

        List<ConfigurationItem> cis = new ArrayList<ConfigurationItem>();
        for (String id : ids) {
            // Items are read before deletion because they cannot be read afterwards. Missing ids
            // are left out of the event but still go into the changeset.
            ConfigurationItem e = _read(id, 0, null, reuseNodeReaderContext, false);
            if (e != null) {
                cis.add(e);
            }
        }
        changeset.delete(Lists.newArrayList(ids));
        // The dry run throws ItemInUseException or ItemAlreadyExistsException before the real
        // execution, so a delete blocked by a reference changes nothing.
        checkReferentialIntegrity(changeset);
        execute(changeset);

        EventBusHolder.publish(new CisDeletedEvent(cis));
    }

    public void rename(String id, String newName) {
        // A slash would turn the new name into a path, which is move's job.
        Checks.checkArgument(newName.indexOf('/') == -1, "New name [%s] should not contain a /", newName);
        // Reading with failOnMissing true fails fast on a missing id, and keeps the pre-rename
        // item for the event.
        ConfigurationItem configurationItem = _read(id, 0, null, reuseNodeReaderContext, true);
        ChangeSet changeSet = new ChangeSet();
        changeSet.rename(id, newName);
        execute(changeSet);
        EventBusHolder.publish(new CiRenamedEvent(configurationItem, newName));
    }

    public <T extends ConfigurationItem> void move(String id, String newId) {
        logger.debug("Moving node [{}] to [{}]" , id, newId);
        ConfigurationItem configurationItem = _read(id, 0, null, reuseNodeReaderContext, true);
        ChangeSet changeSet = new ChangeSet();
        changeSet.move(id, newId);
        execute(changeSet);
        EventBusHolder.publish(new CiMovedEvent(configurationItem, newId));
    }

    public void copy(String id, String newId) {
        ChangeSet changeSet = new ChangeSet();
        changeSet.copy(id, newId);
        execute(changeSet);
        // Read after the copy at depth 0; the source is unchanged by a copy, so it still exists.
        ConfigurationItem configurationItem = _read(id, 0, null, reuseNodeReaderContext, true);
        EventBusHolder.publish(new CiCopiedEvent(configurationItem, newId));
    }

    /**
     * Empty in this class.
     */
    protected void checkMoveAllowed(Type type) {
    }

    /**
     * Empty in this class.
     */
    protected void checkCopyAllowed(Session session, String toBeCopied, String newId) throws RepositoryException {
    }

    static Type readType(Session session, String id) throws RepositoryException {
        // The type name stored on the node is parsed into a Type; the node must exist or getNode
        // throws.
        return Type.valueOf(session.getNode(JcrPathHelper.getAbsolutePathFromId(id)).getProperty("$configuration.item.type").getString());
    }

    static String extractParentId(String id) {
        // For example, "Environments/dev/host" gives "Environments/dev", and an id without a slash
        // is returned unchanged.
        final int indexOf = id.lastIndexOf('/');
        if (indexOf != -1) {
            return id.substring(0, indexOf);
        } else {
            return id;
        }
    }

    public void execute(ChangeSet changeset) {
        // The executor is itself the callback, so the whole changeset runs within one template
        // call.
        jcrTemplate.execute(new JcrChangeSetExecutor(this, changeset, passwordEncrypter, licenseService));
    }

    public void checkReferentialIntegrity(ChangeSet changeset) throws ItemInUseException, ItemAlreadyExistsException {
        jcrTemplate.execute(new JcrReferentialIntegrityChecker(this, changeset, passwordEncrypter, licenseService));
    }

    public QueryTemplateFactory getQueryTemplateFactory() {
        // Templates made here are JcrQueryTemplate, which is the type listEntities casts to.
        return new QueryTemplateFactory() {
            public QueryTemplate createTemplate(String query) {
                return new JcrQueryTemplate(query);
            }

            public QueryTemplate createTemplate(String query, Map<String, Object> parameters) {
                return new JcrQueryTemplate(query, parameters);
            }
        };
    }

    /**
     * Affects only reads that do not pass useCache explicitly.
     */
    public void setReuseNodeReaderContext(boolean reuseNodeReaderContext) {
        this.reuseNodeReaderContext = reuseNodeReaderContext;
    }

    private static Logger logger = LoggerFactory.getLogger(JcrRepositoryService.class);
}
