/*
 * Reads, searches and changes configuration items stored as nodes in a JCR repository. Every
 * repository access is a callback run by jcrTemplate.execute, which supplies the Session; nodes
 * become items through NodeReader, and queries come either from SearchParameters via
 * SearchQueryBuilder or from a JcrQueryTemplate. Writes are described as a ChangeSet and handed to
 * a JcrChangeSetExecutor, and the matching event goes to EventBusHolder only after execute
 * returns, so an exception from execute skips the event. After injection the licence service is
 * given this instance once, through the @PostConstruct hook.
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

/**
 * Repository service implementation, based on JCR.
 */
public class JcrRepositoryService implements RepositoryService {

    private static Logger logger = LoggerFactory.getLogger(JcrRepositoryService.class);

    private final JcrTemplate jcrTemplate;
    private final PasswordEncrypter passwordEncrypter;
    private LicenseService licenseService;

    @Autowired
    public JcrRepositoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        this.jcrTemplate = jcrTemplate;
        this.passwordEncrypter = passwordEncrypter;
        this.licenseService = licenseService;
    }

    /**
     * The container calls this after constructor injection, so licenseService is already set when
     * this instance is passed to its initialize method.
     */
    @PostConstruct
    public void initializeLicenseValidator() {
        licenseService.initialize(this);
    }

    /**
     * Uses itemExists, which is true for a property at the path as well as for a node, whereas
     * _read checks with nodeExists.
     */
    public boolean exists(final String id) {
    	logger.debug("Checking whether node [{}] exists.", id);
    	return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws RepositoryException {
                return session.itemExists(JcrPathHelper.getAbsolutePathFromId(id));
            }
    	}).booleanValue();
    }

    /** {@inheritDoc} */
    @Override
    public <T extends ConfigurationItem> T read(final String id) {
        // Integer.MAX_VALUE serves as the depth when none is given; the workDir is null and the
        // cache is on, which is the same default the other short overloads fill in.
        return read(id, Integer.MAX_VALUE, null, true);
    }

    public <T extends ConfigurationItem> T read(final String id, final int depth) {
        return read(id, depth, null, true);
    }

    public <T extends ConfigurationItem> T read(final String id, final WorkDir workDir) {
        return read(id, Integer.MAX_VALUE, workDir, true);
    }

    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        return read(id, Integer.MAX_VALUE, null, useCache);
    }

    public <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean useCache) {
        return read(id, Integer.MAX_VALUE, workDir, useCache);
    }

    /**
     * Every public read overload ends here, and only this one validates id; failOnMissing is fixed
     * at true, so a missing id raises NotFoundException instead of returning null.
     */
    public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache) {
        logger.debug("Reading node [{}] with depth {} and workdir {} (useCache={})", new Object[]{id, depth, workDir, useCache});
        Preconditions.checkNotNull(id, "id is null");
        return _read(id, depth, workDir, useCache, true);
    }

    /**
     * Shared by the public reads and by delete, rename, move and copy; with failOnMissing false a
     * missing node yields null, which delete relies on to skip ids that are already gone.
     */
    private <T extends ConfigurationItem> T _read(final String id, final int depth, final WorkDir workDir, final boolean useCache, final boolean failOnMissing) {
    	return jcrTemplate.execute(new JcrCallback<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public T doInJcr(Session session) throws RepositoryException {
                String absolutePathFromId = JcrPathHelper.getAbsolutePathFromId(id);
                boolean exists = session.nodeExists(absolutePathFromId);

                if (failOnMissing && !exists) {
                    throw new NotFoundException("Repository entity [%s] not found", id);
                }
                if (!exists) return null;

                Node node = session.getNode(absolutePathFromId);

                // With useCache false a new NodeReaderContext is created for this call alone and
                // passed to NodeReader; with true the overload without a context is used.
                if (useCache) {
                    return (T) NodeReader.read(session, node, depth, workDir, passwordEncrypter);
                } else {
                    return (T) NodeReader.read(session, node, depth, workDir, new NodeReaderContext(), passwordEncrypter);
                }
            }
		});
    }

    @Override
    public List<ConfigurationItemData> list(SearchParameters parameters) {
        Preconditions.checkNotNull(parameters, "parameters is null");

        logger.debug("Listing node IDs with parameters {}.", parameters);

        // The parameters are turned into a QueryTemplate, so searches by parameters and by
        // template share the same query path.
        SearchQueryBuilder qb = new SearchQueryBuilder(parameters);
        QueryTemplate queryTemplate = qb.createTemplate();

        return list(queryTemplate);
    }

    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
        Preconditions.checkNotNull(parameters, "parameters is null");

        logger.debug("Listing nodes with parameters {}.", parameters);

        SearchQueryBuilder qb = new SearchQueryBuilder(parameters);
        QueryTemplate queryTemplate = qb.createTemplate();

        return listEntities(queryTemplate);
    }

    public List<ConfigurationItemData> list(QueryTemplate queryTemplate) {
        Preconditions.checkNotNull(queryTemplate, "queryTemplate is null");
        logger.debug("Listing node IDs with JCR query template {}.", queryTemplate);
        // Forces depth 0 because only id and type are kept; this changes the caller's template,
        // which keeps depth 0 if it is reused later.
        queryTemplate.setDepth(0);

        List<ConfigurationItem> entities = listEntities(queryTemplate);
        // Lists.transform returns a lazy view: apply runs again on every element access, building
        // a new ConfigurationItemData each time, and the view does not support adding elements.
        return Lists.transform(entities, new Function<ConfigurationItem,ConfigurationItemData>() {
            @Override
            public ConfigurationItemData apply(ConfigurationItem input) {
                return new ConfigurationItemData(input.getId(), input.getType());
            }
        });
    }



    public <T extends ConfigurationItem> List<T> listEntities(final QueryTemplate queryTemplate) {
        Preconditions.checkNotNull(queryTemplate, "query is null");
        logger.debug("Listing nodes with JCR query template {}.", queryTemplate);
        return jcrTemplate.execute(new JcrCallback<List<T>>() {
            @Override
            public List<T> doInJcr(Session session) throws RepositoryException {
                // The cast requires a JcrQueryTemplate, which is what getQueryTemplateFactory
                // creates; any other QueryTemplate implementation throws ClassCastException here.
                Query query = ((JcrQueryTemplate)queryTemplate).createQuery(session);
                QueryResult queryResult = query.execute();
                return getOrderedEntities(session, queryResult, queryTemplate.getDepth());
            }
        });
    }

    /**
     * Convert the query result to a list of entities, maintaining the original order returned by JCR.
     */
    @SuppressWarnings("unchecked")
    private <T extends ConfigurationItem> List<T> getOrderedEntities(Session session, QueryResult queryResult, int depth) throws RepositoryException {
        List<T> items = Lists.newArrayList();
        RowIterator iterator = queryResult.getRows();

        while(iterator.hasNext()) {
            Row row = iterator.nextRow();
            // Nodes are taken from the selector named "ci", so every query must declare that
            // selector, or getNode throws RepositoryException.
            Node node = row.getNode("ci");

            // Rows are read one by one in the order JCR returns them, with no workDir and the
            // depth taken from the template.
            T item = (T) NodeReader.read(session, node, depth, null, passwordEncrypter);
            items.add(item);
        }

        return items;
    }


    public <T extends ConfigurationItem> void create(T... cis) {
        ChangeSet changeset = new ChangeSet();
        changeset.create(Lists.newArrayList(cis));
        execute(changeset);
        // The event carries the caller's items exactly as passed in, and it is published only
        // after the change set has been executed.
        EventBusHolder.publish(new CisCreatedEvent(cis));
    }

    public <T extends ConfigurationItem> void update(T... cis) {
        ChangeSet changeset = new ChangeSet();
        changeset.update(Lists.newArrayList(cis));
        execute(changeset);
        // The event uses the items the change set reports as updated, not the raw argument list.
        EventBusHolder.publish(new CisUpdatedEvent(changeset.getUpdateCis()));
    }

    public <T extends ConfigurationItem> void createOrUpdate(T... cis) {
        ChangeSet changeSet = new ChangeSet();
        changeSet.createOrUpdate(Lists.newArrayList(cis));
        execute(changeSet);
        // Two events are published, created first and then updated, each built from how the change
        // set sorted the items during execute, so the split is only known after it runs.
        EventBusHolder.publish(new CisCreatedEvent(Lists.newArrayList(changeSet.getCreateOrUpdateActualCreatedCis())));
        EventBusHolder.publish(new CisUpdatedEvent(Lists.newArrayList(changeSet.getCreateOrUpdateActualUpdatedCis())));
    }

    public void delete(String... ids) {
        ChangeSet changeset = new ChangeSet();

        List<ConfigurationItem> cis = new ArrayList<ConfigurationItem>();

        for (String id : ids) {
            // Each id is read at depth 0 before the delete, while the node still exists; absent
            // ids are left out of the event but still go to the change set, so delete("a","b")
            // with only "a" present publishes one item.
            ConfigurationItem e = _read(id, 0 /*depth*/, null /*workDir*/, true /*useCache*/, false /*failOnMissing*/);
            if (e != null) {
                cis.add(e);
            }
        }

        changeset.delete(Lists.newArrayList(ids));
        // The integrity check runs before execute, so if it throws ItemInUseException or
        // ItemAlreadyExistsException nothing is deleted and no event is published.
        checkReferentialIntegrity(changeset);
        execute(changeset);
        EventBusHolder.publish(new CisDeletedEvent(cis));
    }

    public void rename(String id, String newName) {
        // A slash would make the new name a path, so for example "x/y" is rejected while "xy" is
        // accepted.
        Checks.checkArgument(newName.indexOf('/') == -1, "New name [%s] should not contain a /", newName);

        // The item is read before renaming so the event carries it under its old id; a missing id
        // throws NotFoundException before any change is made.
        ConfigurationItem configurationItem = _read(id, 0 /*depth*/, null /*workDir*/, true /*useCache*/, true /*failOnMissing*/);

        ChangeSet changeSet = new ChangeSet();
        changeSet.rename(id, newName);
        execute(changeSet);

        EventBusHolder.publish(new CiRenamedEvent(configurationItem, newName));
    }

    public <T extends ConfigurationItem> void move(String id, String newId) {
        logger.debug("Moving node [{}] to [{}]", id, newId);

        // Reading with failOnMissing true makes a missing id fail before the change set is built,
        // and it captures the item as it was before the move.
        ConfigurationItem configurationItem = _read(id, 0 /*depth*/, null /*workDir*/, true /*useCache*/, true /*failOnMissing*/);

        ChangeSet changeSet = new ChangeSet();
        changeSet.move(id, newId);
        execute(changeSet);

        EventBusHolder.publish(new CiMovedEvent(configurationItem, newId));
    }

    public void copy(String id, String newId) {
        ChangeSet changeSet = new ChangeSet();
        changeSet.copy(id, newId);
        execute(changeSet);

        // The source is read after the copy has run, and the event pairs that source item with
        // newId rather than carrying the new copy.
        ConfigurationItem configurationItem = _read(id, 0 /*depth*/, null /*workDir*/, true /*useCache*/, true /*failOnMissing*/);

        EventBusHolder.publish(new CiCopiedEvent(configurationItem, newId));
    }

    protected void checkMoveAllowed(Type type) {
    }

    protected void checkCopyAllowed(Session session, String toBeCopied, String newId) throws RepositoryException {
    }

    static Type readType(Session session, String id) throws RepositoryException {
        // The type name is stored as a string in the "$configuration.item.type" property; a
        // missing node or property makes this throw RepositoryException.
        return Type.valueOf(session.getNode(JcrPathHelper.getAbsolutePathFromId(id)).getProperty("$configuration.item.type").getString());
    }

    /**
     * Cuts at the last slash, so "a/b/c" gives "a/b"; an id with no slash is returned unchanged
     * and counts as its own parent.
     */
    static String extractParentId(String id) {
        int indexOf = id.lastIndexOf('/');
        if (indexOf != -1) {
            return id.substring(0, indexOf);
        }
        return id;
    }

    public void execute(final ChangeSet changeset) {
        // A new executor is built on each call and given this service, the encrypter and the
        // licence service together with the change set.
        jcrTemplate.execute(new JcrChangeSetExecutor(this, changeset, passwordEncrypter, licenseService));
    }

    public void checkReferentialIntegrity(final ChangeSet changeset) throws ItemInUseException, ItemAlreadyExistsException {
        // Runs as its own jcrTemplate.execute call, separate from the one in execute, so the check
        // and the write are two distinct callbacks.
        jcrTemplate.execute(new JcrReferentialIntegrityChecker(this, changeset, passwordEncrypter, licenseService));
    }

    public QueryTemplateFactory getQueryTemplateFactory() {
        // A new factory is returned on each call; both of its methods build a JcrQueryTemplate,
        // which is the type listEntities casts to.
        return new QueryTemplateFactory() {

            @Override
            public QueryTemplate createTemplate(String query) {
                return new JcrQueryTemplate(query);
            }

            public QueryTemplate createTemplate(String query, Map<String, Object> parameters) {
                return new JcrQueryTemplate(query, parameters);
            }
        };
    }
}
