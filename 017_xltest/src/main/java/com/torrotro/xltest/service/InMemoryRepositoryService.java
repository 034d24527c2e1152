/*
 * Implements RepositoryService with a HashMap from id to configuration item. Stored items are
 * deep-copied through Java serialization when they go in and when read returns them, so callers
 * and the store do not share those objects. The store starts out holding a root CI under
 * "Applications". execute applies a ChangeSet as creates, then create-or-updates, then updates,
 * then deletes. Type-based list queries scan every stored item.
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

@SuppressWarnings({"unchecked", "NullableProblems"})
public class InMemoryRepositoryService implements RepositoryService, Serializable {

    private Map<String, ConfigurationItem> store = Maps.newHashMap();

    private static Logger LOG = LoggerFactory.getLogger(InMemoryRepositoryService.class);

    public InMemoryRepositoryService() {
        // Seeds the root item so that ids beneath "Applications" have a parent from the start.
        store.put("Applications", Type.valueOf(Root.class).getDescriptor().newInstance("Applications"));
    }

    public boolean exists(String id) {
        return store.containsKey(id);
    }

    public <T extends ConfigurationItem> T read(String id) {
        ConfigurationItem ci = store.get(id);
        // An unknown id gives null, since serializing null reads back as null.
        return (T) defensiveCopy(ci);
    }

    // Serializes and deserializes the item, copying everything reachable through its serialized
    // fields; any failure, such as a non-serializable field, is rethrown as a RuntimeException.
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

    public <T extends ConfigurationItem> void create(T... entities) {
        // Every id is checked before any is stored, so one duplicate rejects the whole call and
        // leaves the store unchanged.
        checkThatEntitiesDoNotExist(entities);
        storeEntities(entities);
    }

    private void checkThatEntitiesDoNotExist(ConfigurationItem[] entities) {
        for (ConfigurationItem entity : entities) {
            if (store.containsKey(entity.getId()))
                throw new IllegalStateException("Entity " + entity.getId() + " already exists and cannot be created twice.");
        }

    }

    private void storeEntities(ConfigurationItem[] entities) {
        for (ConfigurationItem entity : entities) {
            store.put(entity.getId(), defensiveCopy(entity));
        }
    }

    // Unlike create, this overwrites or adds without checking whether the id exists.
    public <T extends ConfigurationItem> void update(T... entities) {
        for (T entity : entities) {
            T defensiveCopy = defensiveCopy(entity);
            if(entity instanceof TestRun) {
                TestRun tr = (TestRun) entity;
                TestRun copiedTr = (TestRun) defensiveCopy;
            }
            store.put(entity.getId(), defensiveCopy);
        }
    }

    public <T extends ConfigurationItem> void move(String id, String newId) {
        ConfigurationItem remove = store.remove(id);
        // The id is changed on the removed stored instance, and a copy is then stored under the
        // new key.
        remove.setId(newId);
        store.put(newId, defensiveCopy(remove));
    }

    public <T extends ConfigurationItem> void copy(String id, String newId) {
        ConfigurationItem itemToCopy = store.get(id);
        ConfigurationItem copiedItem = defensiveCopy(itemToCopy);
        // The old entry stays, so both ids hold independent copies.
        copiedItem.setId(newId);
        store.put(newId, copiedItem);
    }

    public <T extends ConfigurationItem> void createOrUpdate(T... entities) {
        for (T entity : entities) {
            store.put(entity.getId(), defensiveCopy(entity));
        }
    }

    public void rename(String id, String newName) {
        ConfigurationItem remove = store.remove(id);
        // Keeps everything up to the last '/' and appends the new name: "Applications/a" with "b"
        // becomes "Applications/b"; an id without '/' becomes just the new name.
        remove.setId(id.substring(0, id.lastIndexOf('/') + 1) + newName);
        store.put(remove.getId(), remove);
    }

    public void delete(String... ids) {
        for (String id : ids) {
            store.remove(id);
        }
    }

    public void execute(ChangeSet batchUpdate) {
        // Creates run first, so a duplicate id throws before any other part of the batch is
        // applied.
        if (!batchUpdate.getCreateCis().isEmpty())
            create(batchUpdate.getCreateCis().toArray(new ConfigurationItem[batchUpdate.getCreateCis().size()]));

        if (!batchUpdate.getCreateOrUpdateCis().isEmpty())
            createOrUpdate(batchUpdate.getCreateOrUpdateCis().toArray(new ConfigurationItem[batchUpdate.getCreateOrUpdateCis().size()]));

        if (!batchUpdate.getUpdateCis().isEmpty())
            update(batchUpdate.getUpdateCis().toArray(new ConfigurationItem[batchUpdate.getUpdateCis().size()]));

        if (!batchUpdate.getDeleteCiIds().isEmpty())
            delete(batchUpdate.getDeleteCiIds().toArray(new String[batchUpdate.getDeleteCiIds().size()]));
    }

    public List<ConfigurationItemData> list(SearchParameters criteria) {
        List<ConfigurationItemData> ids = Lists.newArrayList();

        if (getType(criteria) != null) {

            for (ConfigurationItem configurationItem : store.values()) {
                // Matches the exact type only, while listEntities below uses instanceOf and so
                // also returns items of subtypes.
                if (configurationItem.getType().equals(getType(criteria))) {
                    ids.add(new ConfigurationItemData(configurationItem.getId(), configurationItem.getType()));
                }
            }
            return ids;
        } else
            throw new UnsupportedOperationException("Input error?");
    }

    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters criteria) {
        List<T> ids = Lists.newArrayList();

        Type criteriaType = getType(criteria);
        if (criteriaType != null) {

            for (ConfigurationItem configurationItem : store.values()) {
                // Adds the stored instances themselves rather than copies made by defensiveCopy.
                if (configurationItem.getType().instanceOf(criteriaType)) {
                    ids.add((T) configurationItem);
                }
            }
            return ids;
        } else
            throw new UnsupportedOperationException("Input error?");
    }

    public List<ConfigurationItemData> list(JcrQueryTemplate queryTemplate) {
        throw new UnsupportedOperationException("InMemoryRepositoryService.list() not implemented");
    }

    public <T extends ConfigurationItem> List<T> listEntities(JcrQueryTemplate queryTemplate) {
        throw new UnsupportedOperationException("InMemoryRepositoryService.listEntities() not implemented");
    }

    public <T extends ConfigurationItem> T read(String id, int depth) {
        return null;
    }

    public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache) {
        return null;
    }

    public void checkReferentialIntegrity(ChangeSet batchUpdate) throws ItemInUseException {
        return;
    }

    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        return read(id);
    }

    public <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean useCache) {
        return read(id);
    }

    Type getType(SearchParameters criteria) {
        return criteria.getType();
    }
}
