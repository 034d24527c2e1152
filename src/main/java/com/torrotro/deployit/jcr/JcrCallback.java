package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Defines a JCR operation. It does not need to retrieve the JCR session itself;
 * the session is passed in to the action.
 * <p>Implementations typically look like this:
 * <pre>
 * new JcrCallback&lt;Foo&gt;() {
 *     public Foo doInJcr(Session session) {
 *     // do stuff with session
 *     ...
 * }});
 * </pre>
 */
public interface JcrCallback<T> {
    /**
     * Performs the actual JCR work.
     *
     * @param session session to be used to perform the work
     * @return a result object
     * @throws RepositoryException Implementations are allowed to throw the plain JCR {@link RepositoryException}.
     */
    T doInJcr(Session session) throws RepositoryException;

}
