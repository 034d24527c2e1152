package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * Read access to earlier revisions of a configuration item, plus labelling of revisions so they
 * can be looked up by label.
 */
public interface HistoryService {
    /**
     * A shared revision name. Use this constant instead of repeating the literal.
     */
    String CURRENT_REVISION = "current";

    /**
     * List revisions for a version
     *
     * @param ci ci
     * @return list of revisions
     */
    List<ConfigurationItemRevision> getVersionRevisions(final String ci);

    /**
     * Read version by revision id
     *
     * @param ci  ci
     * @param rev rev
     * @return the version as it was at this revision
     */
    <T extends ConfigurationItem> T readRevision(final String ci, final String rev);

    /**
     * Read version by revision label
     *
     * @param ci    ci
     * @param label revision label
     * @return the version
     */
    <T extends ConfigurationItem> T readRevisionByLabel(final String ci, final String label);

    /**
     * Label a revision.
     *
     * @param ci        ci
     * @param revisionId rev
     * @param label     label
     */
    void labelRevision(final String ci, String revisionId, final String label);
}
