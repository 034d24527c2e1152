package com.torrotro.deployit.jcr;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs JcrCallbacks in a session of the repository, logged in with the given credentials. A
 * callback that runs inside another one on the same thread shares its session, so it sees the
 * changes not saved yet; the outermost call logs the session out.
 */
public class JcrTemplate {

    private final Repository repository;
    private final Credentials credentials;
    private final ThreadLocal<Session> currentSession = new ThreadLocal<Session>();

    public JcrTemplate(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    /**
     * Checks that the credentials open a session.
     */
    public void login() {
        open().logout();
    }

    public <T> T execute(JcrCallback<T> callback) {
        Session session = currentSession.get();
        if (session != null) {
            return doExecute(callback, session);
        }
        session = open();
        currentSession.set(session);
        try {
            return doExecute(callback, session);
        } finally {
            currentSession.remove();
            session.logout();
        }
    }

    private Session open() {
        try {
            return repository.login(credentials);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException("Cannot log in to the JCR repository", e);
        }
    }

    private <T> T doExecute(JcrCallback<T> callback, Session session) {
        try {
            return callback.doInJcr(session);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e.getMessage(), e);
        }
    }
}
