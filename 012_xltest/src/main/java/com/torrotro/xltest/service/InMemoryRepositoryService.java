/*
 * Keeps configuration items in a HashMap keyed by id and serves them through the RepositoryService
 * interface. Items cross the map boundary as serialization round-trip copies: create, update and
 * createOrUpdate store a copy of the caller's object, and read and listEntities hand back a copy,
 * so later changes to either object do not reach the other. The constructor seeds an
 * "Applications" root so that id exists from the start. execute applies a ChangeSet in a fixed
 * order of creates, create-or-updates, updates, then deletes. Listing filters every stored item by
 * the type taken from the SearchParameters.
 */
package com.torrotro.xltest.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.ItemInUseException;
import com.torrotro.deployit.repository.JcrQueryTemplate;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.internal.Root;
import com.torrotro.xltest.domain.TestRun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryRepositoryService implements RepositoryService, Serializable {

    /**
     * Keys are item ids as returned by getId(); move, copy and rename set the new id on the item
     * before re-inserting so the key and the item's id stay in step. The map is not synchronized,
     * so use from several threads needs outside coordination.
     */
    private Map<String, ConfigurationItem> store = Maps.newHashMap();

    private static Logger LOG = LoggerFactory.getLogger(InMemoryRepositoryService.class);


    /**
     * Creates a Root-typed instance with id "Applications" through its type descriptor, so
     * exists("Applications") is true on a fresh repository.
     */
    public InMemoryRepositoryService() {
        store.put("Applications", Type.valueOf(Root.class).getDescriptor().newInstance("Applications"));
    }

    @Override
    public boolean exists(String id) {
        return store.containsKey(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        ConfigurationItem ci = store.get(id);
        // Return a defensive copy so callers cannot change the stored instances directly.
        return (T) defensiveCopy(ci);
    }

    /**
     * Writes the item to an in-memory byte buffer with Java serialization and reads it back,
     * giving a deep copy of everything reachable from it. Any failure, such as a non-serializable
     * field, is printed and rethrown as an unchecked RuntimeException. A null input serializes as
     * null and comes back as null, so read on an unknown id returns null.
     */
    private <T extends ConfigurationItem> T defensiveCopy(T ci) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(ci);
            T copiedObject = (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            return copiedObject;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public <T extends ConfigurationItem> T read(String id, WorkDir workDir) {
        return read(id);
    }

    @Override
    public <T extends ConfigurationItem> void create(T... entities) {
        // All ids are checked before anything is stored, so if any id in the array is already in
        // the store, nothing from this call is saved.
        checkThatEntitiesDoNotExist(entities);
        storeEntities(entities);
    }

    private void checkThatEntitiesDoNotExist(ConfigurationItem[] entities) {
        for (ConfigurationItem entity : entities) {
            if (store.containsKey(entity.getId())) {
                throw new IllegalStateException("Entity " + entity.getId() + " already exists and cannot be created twice.");
            }
        }
    }

    private void storeEntities(ConfigurationItem[] entities) {
        for (ConfigurationItem entity : entities) {
            store.put(entity.getId(), defensiveCopy(entity));
        }
    }

    @Override
    public <T extends ConfigurationItem> void update(T... entities) {
        for (T entity : entities) {
            T defensiveCopy = defensiveCopy(entity);
            if (entity instanceof TestRun) {
                TestRun tr = (TestRun) entity;
                TestRun copiedTr = (TestRun) defensiveCopy;
            }
            // The copy is stored whether or not the id already exists, so an update of an unknown
            // id adds it.
            store.put(entity.getId(), defensiveCopy);
        }
    }


    /**
     * id must exist, since the removed instance is used directly. It is renamed and a fresh copy
     * is stored under newId, so the old id is gone afterwards and any item already at newId is
     * replaced.
     */
    public <T extends ConfigurationItem> void move(String id, String newId) {
        ConfigurationItem remove = store.remove(id);
        remove.setId(newId);
        store.put(newId, defensiveCopy(remove));
    }

    /**
     * The original stays under id and only the copy gets newId, so the two entries are independent
     * objects.
     */
    public <T extends ConfigurationItem> void copy(String id, String newId) {
        ConfigurationItem itemToCopy = store.get(id);
        ConfigurationItem copiedItem = defensiveCopy(itemToCopy);
        copiedItem.setId(newId);
        store.put(newId, copiedItem);
    }


    @Override
    public <T extends ConfigurationItem> void createOrUpdate(T... entities) {
        for (T entity : entities) {
            store.put(entity.getId(), defensiveCopy(entity));
        }
    }

    /**
     * Keeps the parent path and replaces only the last segment: id "Applications/app1" with
     * newName "app2" gives "Applications/app2". An id with no '/' gives lastIndexOf -1, so the new
     * id is just newName.
     */
    public void rename(String id, String newName) {
        ConfigurationItem remove = store.remove(id);
        remove.setId(id.substring(0, id.lastIndexOf('/') + 1) + newName);
        store.put(remove.getId(), remove);
    }


    @Override
    public void delete(String... ids) {
        for (String id : ids) {
            store.remove(id);
        }
    }

    /**
     * Creates run first, so a create that hits an existing id throws before any create-or-update,
     * update or delete in the same batch is applied. Deletes run last, so an id that is both
     * updated and deleted ends up absent.
     */
    public void execute(ChangeSet batchUpdate) {
        if (!batchUpdate.getCreateCis().isEmpty()) {
            create(batchUpdate.getCreateCis().toArray(new ConfigurationItem[batchUpdate.getCreateCis().size()]));
        }
        if (!batchUpdate.getCreateOrUpdateCis().isEmpty()) {
            createOrUpdate(batchUpdate.getCreateOrUpdateCis().toArray(new ConfigurationItem[batchUpdate.getCreateOrUpdateCis().size()]));
        }
        if (!batchUpdate.getUpdateCis().isEmpty()) {
            update(batchUpdate.getUpdateCis().toArray(new ConfigurationItem[batchUpdate.getUpdateCis().size()]));
        }
        if (!batchUpdate.getDeleteCiIds().isEmpty()) {
            delete(batchUpdate.getDeleteCiIds().toArray(new String[batchUpdate.getDeleteCiIds().size()]));
        }
    }

    /**
     * Matches on exact type equality, unlike listEntities, and returns only id and type pairs
     * rather than copies. Criteria without a type are rejected with UnsupportedOperationException.
     */
    public List<ConfigurationItemData> list(SearchParameters criteria) {
        List<ConfigurationItemData> ids = Lists.newArrayList();

        if (getType(criteria) == null) {
            throw new UnsupportedOperationException("Input error?");
        } else {
            for (ConfigurationItem configurationItem : store.values()) {
                if (configurationItem.getType().equals(getType(criteria))) {
                    ids.add(new ConfigurationItemData(configurationItem.getId(), configurationItem.getType()));
                }
            }
            return ids;
        }
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters criteria) {
        List<T> ids = Lists.newArrayList();
        Type criteriaType = getType(criteria);
        if (criteriaType == null) {
            throw new UnsupportedOperationException("Input error?");
        } else {
            for (ConfigurationItem configurationItem : store.values()) {
                // instanceOf accepts the criteria type and its subtypes, so asking for a base type
                // also returns items of derived types.
                if (configurationItem.getType().instanceOf(criteriaType)) {
                    ids.add((T) defensiveCopy(configurationItem));
                }
            }
            return ids;
        }
    }

    public List<ConfigurationItemData> list(JcrQueryTemplate queryTemplate) {
        throw new UnsupportedOperationException("InMemoryRepositoryService.list() not implemented");
    }

    public <T extends ConfigurationItem> List<T> listEntities(JcrQueryTemplate queryTemplate) {
        throw new UnsupportedOperationException("InMemoryRepositoryService.listEntities() not implemented");
    }

    public void checkReferentialIntegrity(ChangeSet batchUpdate) throws ItemInUseException {
    }

    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        // useCache is ignored by the in-memory repository.
        return read(id);
    }

    public <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean useCache) {
        // useCache is ignored by the in-memory repository.
        return read(id);
    }

    /**
     * Both listing methods read the type filter through this package-visible method.
     */
    Type getType(SearchParameters criteria) {
        return criteria.getType();
    }

    public <T extends ConfigurationItem> T read(String id, int depth) {
        return null;
    }

    public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache) {
        return null;
    }
}
