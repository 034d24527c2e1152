/*
 * Creates an Account, updates its title twice through the repository service, then reads its
 * history through a JcrHistoryService built over the same JcrTemplate. The test expects two
 * checkpoints plus the current revision. It reads the oldest revision back with its original id
 * and title, and labels the middle revision so it can be read by label.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.jcr.JackrabbitRepositoryRule;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.testtypes.Account;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JcrHistoryServiceTest {

    @ClassRule
    public static final JackrabbitRepositoryRule repository = new JackrabbitRepositoryRule();

    @Test
    public void listsTheRevisionsOfACiReadsOneAndLabelsIt() {
        RepositoryService repositoryService = repository.getRepositoryService();
        Account account = Type.valueOf(Account.class).getDescriptor().newInstance("Infrastructure/history");
        account.setProperty("title", "first");
        repositoryService.create(account);
        for (String title : new String[]{"second", "third"}) {
            // The CI is read again before each update so the update carries the latest stored
            // state; JcrRepositoryServiceTest shows an update of a stale copy being refused.
            Account stored = repositoryService.read("Infrastructure/history");
            stored.setProperty("title", title);
            repositoryService.update(stored);
        }

        // The history service uses the same encrypter instance the rule gave the repository
        // service, so stored values are read with the matching key.
        HistoryService history = new JcrHistoryService(repository.getJcrTemplate(), PasswordEncrypter.getInstance());
        List<ConfigurationItemRevision> revisions = history.getVersionRevisions("Infrastructure/history");
        // Each update checkpoints the CI as it was before; the live node comes last.
        assertEquals(3, revisions.size());
        assertEquals(HistoryService.CURRENT_REVISION, revisions.get(2).getRevisionId());

        // Revision ids are taken from the list rather than built. Index 0 is the oldest
        // checkpoint, holding "first", and index 1 holds "second".
        String firstRevision = revisions.get(0).getRevisionId();
        ConfigurationItem first = history.readRevision("Infrastructure/history", firstRevision);
        assertEquals("first", first.getProperty("title"));
        assertEquals("Infrastructure/history", first.getId());

        // Labelling the middle revision "approved" and reading it back by that label must return
        // the "second" title, not the current "third".
        history.labelRevision("Infrastructure/history", revisions.get(1).getRevisionId(), "approved");
        assertEquals("second", history.<ConfigurationItem>readRevisionByLabel("Infrastructure/history", "approved").getProperty("title"));
    }
}
