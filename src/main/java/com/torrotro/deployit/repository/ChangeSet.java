/*
 * Collects a batch of repository changes (creations, updates, create-or-update requests, deletions
 * by id, renames, moves and copies) in separate lists, so the whole batch can be handed to
 * RepositoryService.execute as one unit. Each list keeps call order and accepts duplicates,
 * because nothing here checks or de-duplicates entries. The getters return the live lists, not
 * copies, so anything added through them becomes part of the set. Two output lists start empty and
 * can only be reached through their getters, so whatever processes the set has to fill them that
 * way.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.Tuple;

import java.util.List;

public class ChangeSet {
    private List<ConfigurationItem> createCis = Lists.newArrayList();
    private List<ConfigurationItem> updateCis = Lists.newArrayList();
    private List<String> deleteCiIds = Lists.newArrayList();
    private List<ConfigurationItem> createOrUpdateCis = Lists.newArrayList();
    /**
     * Rename, move and copy entries are stored as tuples whose first element is the source id; for
     * a rename the second element is the new name, and for a move or copy it is the new id.
     */
    private List<Tuple<String, String>> renameCis = Lists.newArrayList();
    private List<Tuple<String, String>> moveCis = Lists.newArrayList();
    private List<Tuple<String, String>> copyCis = Lists.newArrayList();
    /**
     * Stays false unless setDisableVersionHistory is called.
     */
    private boolean disableVersionHistory = false;

    // outputs
    private List<ConfigurationItem> createOrUpdateActualUpdatedCis = Lists.newArrayList();
    /**
     * No method in this class adds to either output list; code outside it fills them through the
     * getters.
     */
    private List<ConfigurationItem> createOrUpdateActualCreatedCis = Lists.newArrayList();

    public void create(ConfigurationItem ci) {
        createCis.add(ci);
    }

    public void create(List<? extends ConfigurationItem> entities) {
        createCis.addAll(entities);
    }

    public void update(ConfigurationItem ci) {
        updateCis.add(ci);
    }

    public void update(List<? extends ConfigurationItem> entities) {
        updateCis.addAll(entities);
    }

    public void createOrUpdate(ConfigurationItem entity) {
        createOrUpdateCis.add(entity);
    }

    public void createOrUpdate(List<? extends ConfigurationItem> entities) {
        createOrUpdateCis.addAll(entities);
    }

    /**
     * Only the id returned at call time is kept, and a null ci throws NullPointerException here.
     */
    public void delete(ConfigurationItem ci) {
        deleteCiIds.add(ci.getId());
    }

    public void delete(String id) {
        deleteCiIds.add(id);
    }

    /**
     * A null list makes addAll throw NullPointerException, while null ids inside a list are stored
     * as they are.
     */
    public void delete(List<? extends String> ids) {
        deleteCiIds.addAll(ids);
    }

    public void rename(String id, String newName) {
        renameCis.add(Tuple.of(id, newName));
    }

    public void rename(ConfigurationItem ci, String newName) {
        renameCis.add(Tuple.of(ci.getId(), newName));
    }

    /**
     * Despite its name, the ci parameter is an id string, and it becomes the tuple's first
     * element.
     */
    public void move(String ci, String newId) {
        moveCis.add(Tuple.of(ci, newId));
    }

    public void copy(String ci, String newId) {
        copyCis.add(Tuple.of(ci, newId));
    }

    public void setDisableVersionHistory(boolean disableVersionHistory) {
        this.disableVersionHistory = disableVersionHistory;
    }

    public List<ConfigurationItem> getCreateCis() {
        return createCis;
    }

    public List<ConfigurationItem> getUpdateCis() {
        return updateCis;
    }

    public List<ConfigurationItem> getCreateOrUpdateCis() {
        return createOrUpdateCis;
    }

    public List<String> getDeleteCiIds() {
        return deleteCiIds;
    }

    public List<Tuple<String, String>> getRenameCis() {
        return renameCis;
    }

    public List<Tuple<String, String>> getMoveCis() {
        return moveCis;
    }

    public List<Tuple<String, String>> getCopyCis() {
        return copyCis;
    }

    public List<ConfigurationItem> getCreateOrUpdateActualUpdatedCis() {
        return createOrUpdateActualUpdatedCis;
    }

    public List<ConfigurationItem> getCreateOrUpdateActualCreatedCis() {
        return createOrUpdateActualCreatedCis;
    }

    public boolean isDisableVersionHistory() {
        return disableVersionHistory;
    }
}
