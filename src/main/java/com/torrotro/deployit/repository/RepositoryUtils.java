package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.util.Tuple;

import java.util.List;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Reads what a change set is about to touch.
 */
public class RepositoryUtils {

    private final RepositoryService repositoryService;

    public RepositoryUtils(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * The types of the CIs in the trees below the first id of each pair, the roots included; one
     * entry per CI.
     */
    public Seq<Type> readTree(List<Tuple<String, String>> idPairs) {
        List<Type> types = Lists.newArrayList();
        for (Tuple<String, String> pair : idPairs) {
            types.add(repositoryService.read(pair.getA(), 0).getType());
            for (ConfigurationItemData descendant : repositoryService.list(new SearchParameters().setAncestor(pair.getA()))) {
                types.add(descendant.getType());
            }
        }
        return JavaConversions.asScalaBuffer(types);
    }
}
