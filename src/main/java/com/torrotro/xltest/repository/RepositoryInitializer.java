package com.torrotro.xltest.repository;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.utils.JcrUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the folders that hold the synthetic entities (projects, dashboards, hosts, tags,
 * reports).
 */
public final class RepositoryInitializer {

	private RepositoryInitializer() {
	}

	/**
	 * Folders that exist already are left alone. The projects folder comes last, as DataLoader takes
	 * it for the sign that all were made.
	 */
	public static void initializeRepositoryDirectories(RepositoryService repositoryService) {
		List<Directory> directories = new ArrayList<Directory>();
		for (Synthetic synthetic : Synthetic.values()) {
			if (!repositoryService.exists(synthetic.jcrDirectory)) {
				directories.add(JcrUtils.directory(synthetic.jcrDirectory));
			}
		}
		repositoryService.create(directories.toArray(new Directory[directories.size()]));
	}
}
