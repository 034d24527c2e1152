package com.torrotro.xltest.repository;

import org.springframework.stereotype.Repository;

/**
 * Home of the tags (xlt.Tag items under Configuration/Tags) that can be put on test results.
 */
@Repository
public class TagsRepository {
}
