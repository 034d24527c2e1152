/*
 * Contract for checking, reading, searching and changing configuration items by id. The read
 * overloads add a depth, a WorkDir and a cache flag in various combinations. Searches take either
 * SearchParameters or a QueryTemplate, and a QueryTemplate is obtained through
 * getQueryTemplateFactory. Single changes have their own methods, while a whole ChangeSet goes to
 * execute or to checkReferentialIntegrity, which declares ItemInUseException and
 * ItemAlreadyExistsException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface RepositoryService {

    boolean exists(String id);

    <T extends ConfigurationItem> T read(String id);

    <T extends ConfigurationItem> T read(String id, int depth);

    <T extends ConfigurationItem> T read(String id, WorkDir workDir);

    <T extends ConfigurationItem> T read(String id, boolean useCache);

    <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean useCache);

    <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache);

    /**
     * list returns ConfigurationItemData entries, while listEntities takes the same kinds of input
     * and returns typed items.
     */
    List<ConfigurationItemData> list(SearchParameters searchParameters);

    List<ConfigurationItemData> list(QueryTemplate queryTemplate);

    <T extends ConfigurationItem> List<T> listEntities(SearchParameters searchParameters);

    <T extends ConfigurationItem> List<T> listEntities(QueryTemplate queryTemplate);

    <T extends ConfigurationItem> void create(T... ci);

    <T extends ConfigurationItem> void update(T... ci);

    <T extends ConfigurationItem> void createOrUpdate(T... ci);

    <T extends ConfigurationItem> void move(String idFrom, String idTo);

    <T extends ConfigurationItem> void copy(String idFrom, String idTo);

    void rename(String ci, String newName);

    void delete(String... ciIds);

    void execute(ChangeSet changeSet);

    void checkReferentialIntegrity(ChangeSet changeSet) throws ItemInUseException, ItemAlreadyExistsException;

    QueryTemplateFactory getQueryTemplateFactory();
}
